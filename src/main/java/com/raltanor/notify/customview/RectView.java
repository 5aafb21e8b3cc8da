/*
 * Shows pending notifications as items drawn at random, non-overlapping spots on a full-screen
 * surface. When Static.isLaunchApps is set, a long press on an item opens the app tied to it.
 * updateGUI handles every new event: it creates an item under a string key in an insertion-ordered
 * map, or bumps the count of the existing one, then posts a redraw. Drawing runs off the UI
 * thread, either once per update through redrawComplete or repeatedly in run between resume and
 * pause. updateGUI, the erase methods and manualDraw's item loop share the map under the view's
 * monitor. saveAll and restoreAll carry the items across a Bundle by replaying them through
 * updateGUI.
 */
package com.raltanor.notify.customview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.activities.AppsList;
import com.raltanor.notify.activities.Preference;
import com.raltanor.notify.activities.ScreenActivity;
import com.raltanor.notify.constants.Consts;
import com.raltanor.notify.constants.Static;
import com.raltanor.notify.customview.classes.Charge;
import com.raltanor.notify.customview.classes.Contacts;
import com.raltanor.notify.customview.classes.Emails;
import com.raltanor.notify.customview.classes.Items;
import com.raltanor.notify.customview.classes.Monitored;
import com.raltanor.notify.customview.classes.RegularItem;
import com.raltanor.notify.customview.classes.Time;
import com.raltanor.notify.customview.classes.Weather;
import com.raltanor.notify.receivers.PhoneListener;
import com.raltanor.notify.receivers.SMSReceiver;
import com.raltanor.notify.services.AccessibilityService;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class RectView extends SurfaceView implements GestureDetector.OnGestureListener, Runnable {

    /**
     * Type codes passed to updateGUI to pick a branch; saveAll also stores each item's type code
     * so restoreAll can replay it.
     */
    public static final short SMS = 0;
    public static final short MISSED = 1;
    public static final short EMAIL = 2;
    public static final short GTALK = 4;
    public static final short VMAIL = 5;
    public static final short CHARGE = 6;


    /**
     * OTHER marks an item for a monitored app package. The codes from 100 up are not single
     * notifications: ALL rebuilds every source, PERMTIME adds the clock, and CONTACT marks
     * per-contact items in saveAll and restoreAll. RESTORE and WEATHER have no case in updateGUI,
     * so they land in its default branch.
     */
    public static final short OTHER = 3;
    public static final short RESTORE = 101;
    public static final short PERMTIME = 102;
    public static final short CONTACT = 104;
    public static final short WEATHER = 103;
    public static final short ALL = 100;

    /**
     * Map keys for items that exist at most once. Email accounts, monitored packages and contacts
     * are keyed by their own strings instead: the account string, the package name or the phone
     * number.
     */
    public static final String EMAIL_S = "com.raltanor.notify.EMAIL";
    public static final String OTHER_S = "com.raltanor.notify.OTHER";
    public static final String MISSED_S = "com.raltanor.notify.MISSED";
    public static final String SMS_S = "com.raltanor.notify.SMS";
    public static final String GTALK_S = "com.raltanor.notify.GTALK";
    public static final String CHARGE_S = "com.raltanor.notify.CHARGE";
    public static final String WEATHER_S = "com.raltanor.notify.WEATHER";
    public static final String VMAIL_S = "com.raltanor.notify.VMAIL";
    public static final String PERMTIME_S = "com.raltanor.notify.PERMTIME";


    /**
     * Every displayed item. Insertion order sets the draw order, the order in which setCoordinates
     * checks for overlap, and the index order that saveAll writes.
     */
    LinkedHashMap<String, Items> itemsList;


    /**
     * Static, so all RectView instances share it. Each notification branch of updateGUI clears it.
     * It is set by the charger and clock branches when they add their item, by the default branch,
     * and by eraseEmailNotification while charging. When false, updateGUI asks the media service
     * to check media.
     */
    public static boolean isQuiet = false;
    private ShapeDrawable mWhiteBackground;
    private ShapeDrawable mBlackBackground;
    private boolean isTime = false;    // set to true to display time
    private boolean isContactsIcon;
    private boolean isMissedIcon;
    private boolean isSMSIcon;
    private boolean isDown;
    private String keyOfLauncher;
    private SharedPreferences prefs;
    /**
     * Counts items added by updateGUI's branches; the weather item and a clock added only through
     * isTime are not counted. The erase methods and a successful launch lower it, never below
     * zero, and a count of zero can close the screen activity.
     */
    private int totalVisibleIcons;
    private boolean isCharge = false;    // if charge is occurring dont disable windows
    private boolean isWeather = false;
    private boolean isGtalkIcon;
    private boolean isVmailIcon;
    private boolean isTopRight = false;

    // used for keeping track of how many overlaps
    private int overlapCount = 0;
    private Vibrator vibrator;

    // whether updateGUI triggers a redraw
    boolean isRedraw = true;

    // needed to calculate random icon locations on the screen
    private DisplayMetrics dm = new DisplayMetrics();
    private WindowManager wm;
    private Random random;

    /**
     * Posted by updateGUI and reorient, so it runs on the UI thread. It hands manualDraw to a new
     * thread so the surface wait and the drawing stay off the UI thread.
     */
    private Runnable redrawComplete = new Runnable(){
        public void run(){
            Thread thread = new Thread(new Runnable(){
                public void run(){
                    manualDraw();
                }
            });
            // If starting the thread throws, a long toast shows the lowmem_warning_ticker string
            // and nothing is drawn.
            try {
                thread.start();
            }
            catch (Exception e){
                Toast.makeText(getContext(), R.string.lowmem_warning_ticker, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Scheduled on ACTION_DOWN after Consts.LONG_PRESS_DURATION and removed on ACTION_UP, so it
     * acts only when the finger stayed down that long. onSingleTapUp also clears isDown, so a
     * callback that fires after the tap has ended does nothing.
     */
    private Runnable longPress = new Runnable(){
        public void run(){
            if (isDown && keyOfLauncher != null){
                Items item = itemsList.get(keyOfLauncher);
                // The item may have been removed since the press. An empty package, which is the
                // charger's default, means there is nothing to launch.
                if (item != null && item.packageToLaunch != null && !item.packageToLaunch.equals("")){
                    new LaunchApp(item.packageToLaunch).execute(getContext());
                }
            }
        }
    };


    /**
     * Reads the display metrics and preferences before the first updateGUI call, because the item
     * branches use them. typeOfNotification and emailAccount go straight to updateGUI.
     */
    public RectView(Context context, short typeOfNotification, String emailAccount) {
        super(context);
        wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        totalVisibleIcons = 0;
        isRedraw = true;
        random = new Random();
        isDown = false;

        // These icon, clock, corner and weather flags are read only once, here. Colors and launch
        // packages are read again on every updateGUI call.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        isSMSIcon = prefs.getBoolean("smsIcon", false);
        isGtalkIcon = prefs.getBoolean("gtalkIcon", false);
        isMissedIcon = prefs.getBoolean("missedIcon", false);
        isVmailIcon = prefs.getBoolean("vmailIcon", false);
        isContactsIcon = prefs.getBoolean("contactsIcon", false);
        isTime = prefs.getBoolean("displaytimeEnable", false);
        isTopRight = prefs.getBoolean("topRight", false);

        itemsList = new LinkedHashMap<>();

        // Must be read before updateGUI, which adds the weather item only when this flag is set.
        isWeather = prefs.getBoolean("weatherEnable", false);
        updateGUI( typeOfNotification, emailAccount );

        // The gesture detector exists only when a screen activity is up and double tap is enabled.
        // Otherwise gd stays null and onTouchEvent skips it.
        if (ScreenActivity.screenActivity != null && Static.useDoubleTap){
            gd = new GestureDetector(getContext(), this);
            gd.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent arg0) {
                    MainService.print("single tap confirmed");
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent arg0) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent arg0) {
                    // A double tap closes the screen activity.
                    MainService.print("double tap");
                    if (ScreenActivity.screenActivity != null)
                        ScreenActivity.screenActivity.destroySelf();
                    return true;
                }
            });
        }
    }


	/* called whenever an update is needed */
    public synchronized void updateGUI(short typeOfNotification, String emailAccount){
        // The method is synchronized on the view, and the ALL branch calls it recursively, which
        // Java's reentrant monitor allows.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // get default image to render
        String defaultApp = prefs.getString("theme", "0");

        // The white background is built once, and only when blinking with a white background is
        // enabled. The black one is rebuilt on every call.
        if (Static.isBlink && Static.isWhiteBackground && mWhiteBackground == null){
            mWhiteBackground = new ShapeDrawable(new RectShape());
            mWhiteBackground.getPaint().setColor(Color.WHITE);
        }

        mBlackBackground = new ShapeDrawable(new RectShape());
        mBlackBackground.getPaint().setColor(Color.BLACK);

        // The weather item is added at most once and is not counted in totalVisibleIcons.
        if (isWeather && !itemsList.containsKey(WEATHER_S)){
            Weather weather = new Weather(getContext(), dm, getResources(), prefs.getString("weather_city", "N/A"), 
            								prefs.getString("weather_temp", "N/A"));
            itemsList.put(WEATHER_S, weather);
        }


        switch(typeOfNotification){
            case ALL:
                // ALL replays every source. Nested calls run with isRedraw false, so none of them
                // posts a redraw. It is set back to true at the end, so the outer call posts
                // exactly one.
                isRedraw = false;
                updateGUI( RectView.SMS, "0");
                updateGUI( RectView.MISSED, "0"); // generic type


                // Each Google account name becomes its own email key. k9 accounts, taken from the
                // preference screen when it exists, are keyed with a k9| prefix.
                Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.google");
                String[] k9Accounts = null;
                if (Preference.getInstance() != null)
                    k9Accounts = Preference.getInstance().k9Accounts;

                int acntCnt = accounts.length;
                for(int i=0; i<acntCnt; i++){
                    updateGUI( RectView.EMAIL, accounts[i].name); // generic type
                }

                acntCnt = 0;
                if (k9Accounts != null){
                    acntCnt = k9Accounts.length;
                    for (int i=0; i<acntCnt; i++){
                        updateGUI( RectView.EMAIL, "k9|"+k9Accounts[i]);
                    }
                }

                // parse array of monitored apps
                String[] listOfApps = AppsList.parseStoredValue(prefs.getString("monitoredApps", ""));
                if (listOfApps != null)
                    for (int k=0; k<listOfApps.length; k++){
                        // The OTHER branch reads its package from this static, so the static is
                        // set before each call. It keeps the last package afterwards.
                        AccessibilityService.packageName = listOfApps[k];
                        updateGUI( RectView.OTHER, "0"); // generic type
                    }


                updateGUI( RectView.GTALK, "0");
                updateGUI( RectView.VMAIL, "0");
                isRedraw = true;
                break;

            // GTALK and VMAIL follow one pattern. The first event creates the item with its color,
            // icon flag and launch package from preferences and counts it as visible; later events
            // only increment its count.
            case RectView.GTALK:
                if (!itemsList.containsKey(GTALK_S)){
                    RegularItem newItem = new RegularItem(RectView.GTALK, pref.getInt("gtalkColor", Color.YELLOW), isGtalkIcon, defaultApp, getResources());
                    newItem.packageToLaunch = pref.getString("launchGtalk", "com.google.android.talk");
                    itemsList.put(GTALK_S, newItem);
                    totalVisibleIcons++;
                }
                else {
                    Items item = itemsList.get(GTALK_S);
                    item.count++;
                }
                isQuiet = false;
                break;


            case RectView.VMAIL:
                if (!itemsList.containsKey(VMAIL_S)){
                    RegularItem newItem = new RegularItem(RectView.VMAIL, pref.getInt("vmailColor", Color.RED), isVmailIcon, defaultApp, getResources());
                    newItem.packageToLaunch = pref.getString("launchVoice", "com.android.phone");
                    itemsList.put(VMAIL_S, newItem);
                    totalVisibleIcons++;
                }
                else{
                    Items item = itemsList.get(VMAIL_S);
                    item.count++;
                }
                isQuiet = false;
                break;


            case RectView.EMAIL:
                MainService.print("updating EMAIL");
                // Each account string is its own key, so two accounts show as two items. The
                // Emails constructor is handed the preferences.
                if (!itemsList.containsKey(emailAccount)) {
                    MainService.print("new entry");
                    Emails newItem = new Emails(emailAccount, Color.BLUE, Color.MAGENTA, defaultApp, getResources(), pref);
                    itemsList.put(emailAccount, newItem);
                    totalVisibleIcons++;
                } else{
                    itemsList.get(emailAccount).count++;
                }
                isQuiet = false;
                break;


            case RectView.OTHER:
                if (!itemsList.containsKey(AccessibilityService.packageName)) {
                    // The custom image is looked up with the package name as the preference key,
                    // and the color with "otherColor" plus the package name.
                    String customImage = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(AccessibilityService.packageName, "");
                    Monitored newItem = new Monitored(AccessibilityService.packageName, customImage, pref.getInt("otherColor"+AccessibilityService.packageName, Color.RED), getContext(), defaultApp, getResources());
                    itemsList.put(AccessibilityService.packageName, newItem);
                    totalVisibleIcons++;
                } else{
                    itemsList.get(AccessibilityService.packageName).count++;
                }
                isQuiet = false;
                break;


            case RectView.SMS:
            case RectView.MISSED:
                // SMS and MISSED share one path. The SMS values set here are defaults; for a
                // missed call they are replaced by the PhoneListener contact and number and by the
                // missed-call color, icon flag and launch package.
                int color = pref.getInt("smsColor", Color.rgb(0, 180, 0));
                long ID = SMSReceiver.contactID;
                String number = SMSReceiver.phoneNumber;
                short type = RectView.SMS;
                String type_s = RectView.SMS_S;
                boolean isIcon = isSMSIcon;
                String packageName = pref.getString("launchSMS", "com.android.mms");

                // if its missed call notification, then...
                if (typeOfNotification == RectView.MISSED){
                    color = pref.getInt("missedColor", Color.rgb(255, 0, 129));
                    ID = PhoneListener.contactID;
                    number = PhoneListener.phoneNumber;
                    type = RectView.MISSED;
                    type_s = RectView.MISSED_S;
                    isIcon = isMissedIcon;
                    packageName = pref.getString("launchMissed", "com.android.phone");
                }

                boolean isContactSuc = false;
                // With contact icons enabled and a known contact (ID not -1), events are grouped
                // per phone number into one Contacts item that can carry both flags. Example: an
                // SMS and then a missed call from the same number leave one item with isSMS and
                // isMissed both true. It launches the missed-call package, because each event
                // overwrites packageToLaunch.
                if (isContactsIcon && ID != -1){
                    if (!itemsList.containsKey(number)){
                        // The contact item gets both the missed and the SMS colors, whichever
                        // event created it.
                        Contacts contact = new Contacts(pref.getInt("missedColor", Color.rgb(255, 0, 129)), pref.getInt("smsColor", Color.rgb(0, 180, 0)), getResources(), defaultApp);
                        contact.packageToLaunch = packageName;
                        if (type == SMS) contact.isSMS = true;
                        else contact.isMissed = true;
                        // A contact is kept only when its photo was retrieved. Otherwise
                        // isContactSuc stays false and the event falls through to the generic item
                        // below.
                        isContactSuc = contact.retrievePhoto(getContext().getContentResolver(), getResources(), ID);
                        if (isContactSuc){
                            itemsList.put(number, contact);
                            totalVisibleIcons++;
                        }
                    }
                    else{ // already in list
                        isContactSuc = true;
                        if (type == SMS)
                            ((Contacts)itemsList.get(number)).isSMS = true;
                        else
                            ((Contacts)itemsList.get(number)).isMissed = true;

                        ((Contacts)itemsList.get(number)).packageToLaunch = packageName;
                    }
                }

                // The generic SMS or missed-call item is used when contact icons are off, the ID
                // is -1, or the photo lookup failed.
                if (!isContactSuc){
                    if (!itemsList.containsKey(type_s)){ // new entry
                        RegularItem item = new RegularItem(type, color, isIcon, defaultApp, getResources());
                        item.packageToLaunch = packageName;
                        itemsList.put(type_s, item);
                        totalVisibleIcons++;
                    } else{ // already in list
                        Items item = itemsList.get(type_s);
                        item.count++;
                    }
                }
                isQuiet = false;
                break;


            // isCharge is set on every charger event, but the item is added, and isQuiet set, only
            // the first time.
            case CHARGE:
                isCharge = true;
                if (!itemsList.containsKey(CHARGE_S)){
                    Charge item = new Charge(pref.getInt("chargingColor", Color.YELLOW), dm);
                    item.packageToLaunch = pref.getString("launchCharge", "");
                    itemsList.put(CHARGE_S, item);
                    totalVisibleIcons++;
                    isQuiet = true;
                }
                break;


            // The permanent clock counts as visible only when it is added here, unlike the clock
            // added through isTime below.
            case PERMTIME:
                if (!itemsList.containsKey(PERMTIME_S)){
                    Time permTime = new Time(pref.getInt("displayedTimeColor", Color.DKGRAY), dm, getContext());
                    itemsList.put(PERMTIME_S, permTime);
                    isQuiet = true;
                    totalVisibleIcons++;
                    isTime = true;
                }
                break;


            // Any code without a case, such as RESTORE or WEATHER, clears isCharge and marks the
            // view quiet.
            default:
                isCharge = false;
                isQuiet = true;
                break;
        }

        // After a PERMTIME call isTime is true even if the clock already existed. The check below
        // then puts the clock back whenever it is missing, for example after clearBitmaps.
        if (typeOfNotification == PERMTIME)
            isTime = true;

        // A clock added here is not counted in totalVisibleIcons.
        if (isTime && !itemsList.containsKey(PERMTIME_S)){
            itemsList.put(PERMTIME_S, new Time(pref.getInt("displayedTimeColor", Color.DKGRAY), dm, getContext()));
        }

        // Restarts an unfocused screen activity when the delaySMS preference is on, but only if it
        // has not already been restarted.
        if (!ScreenActivity.isFocused && ScreenActivity.screenActivity != null && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("delaySMS", false) && !ScreenActivity.isRestarted)
            ScreenActivity.screenActivity.restart();

        // Media is checked only after a non-quiet update, and only when the activity is bound to
        // its media service.
        if (ScreenActivity.screenActivity != null && !RectView.isQuiet && ScreenActivity.mBoundMedia && ScreenActivity.screenActivity != null
                &&  ScreenActivity.screenActivity.mediaService != null)
            ScreenActivity.screenActivity.mediaService.checkMedia();

        // Ties the screen-on state to charging on every update, including the default branch,
        // which clears isCharge.
        if (ScreenActivity.screenActivity != null)
            ScreenActivity.screenActivity.keepScreenOn(isCharge);

        // post queues redrawComplete on the view's UI thread, and that runnable starts the drawing
        // thread.
        if (isRedraw){
            MainService.print("updateGUI redrawing");
            post(redrawComplete);
        }
    }


    /**
     * Only logs; all drawing goes to the surface through manualDraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        MainService.print("onDraw");
    }

    /**
     * Removes any key, not only an email account. totalVisibleIcons drops only when the key
     * existed.
     */
    public synchronized void eraseEmailNotification(String whichEmail){
        if (itemsList.containsKey(whichEmail)){
            itemsList.remove(whichEmail);
            if (totalVisibleIcons > 0)
                totalVisibleIcons--;
        }

        // While the charger item is shown the view stays quiet, and the media state is checked
        // again.
        if (itemsList.containsKey(CHARGE_S)){
            RectView.isQuiet = true;
            // check the media status too
            if (ScreenActivity.screenActivity != null &&  ScreenActivity.screenActivity.mediaService != null)
                ScreenActivity.screenActivity.mediaService.checkMedia();
        }


        // The screen activity closes once no counted items remain, but only while MainService
        // reports a virtual lock.
        if (totalVisibleIcons == 0 && ScreenActivity.screenActivity != null && MainService.isVirtualLocked)
            ScreenActivity.screenActivity.destroySelf();
    }

    /**
     * Clears isCharge only when the charger item was present.
     */
    public synchronized void eraseChargerNotification(){
        if (itemsList.containsKey(CHARGE_S)){
            itemsList.remove(CHARGE_S);
            isCharge = false;
            if (totalVisibleIcons > 0)
                totalVisibleIcons--;
        }

        // With no counted items left, the screen closes unless MainService keeps a permanent
        // clock.
        if (totalVisibleIcons == 0 && ScreenActivity.screenActivity != null && !MainService.isPermTime ){
            MainService.print("charger is erasing notification");
            ScreenActivity.screenActivity.destroySelf();
        }
    }

    public boolean isCharge(){
        return isCharge;
    }

    public synchronized void clearBitmaps()
    {
        itemsList.clear();
    }

    /**
     * Writes the entry count, then for each index i in map order the key, the type code and the
     * count. Contact items also store their SMS and missed flags. restoreAll reads back the same
     * key names.
     */
    public void saveAll(Bundle bundle){
        // save how many items in the list
        bundle.putInt("com.raltanor.notify.number_of_entries", itemsList.size());
        int i=0;
        boolean tempIsMissed, tempIsSMS;
        for (Map.Entry<String, Items> ii : itemsList.entrySet()){
            Items temp = ii.getValue();
            // Items whose type is CONTACT are cast to Contacts to read their flags.
            if (temp.type == RectView.CONTACT){
                tempIsSMS = ((Contacts)temp).isSMS;
                tempIsMissed = ((Contacts)temp).isMissed;
                bundle.putBoolean("com.raltanor.notify.SMS"+i, tempIsSMS);
                bundle.putBoolean("com.raltanor.notify.MISSED"+i, tempIsMissed);
            }
            bundle.putString("package"+i,  ii.getKey());
            bundle.putShort("com.raltanor.notify.restore_type"+i, temp.type);
            bundle.putInt("restore_count"+i, temp.count);
            i++;
        }
    }

    public void restoreAll(Bundle bundle){
        // Only the last entry's updateGUI posts a redraw. isRedraw is set again after the loop, so
        // zero saved entries do not leave later updates without a redraw.
        isRedraw = false;
        // A missing entry count reads as zero, so the loop does nothing.
        int size = bundle.getInt("com.raltanor.notify.number_of_entries", 0);
        Short type;
        for (int i=0; i<size; i++){
            if (i == size-1)
                isRedraw = true;
            // The static sources are reset before each entry. Replayed SMS and missed calls then
            // find no contact (ID -1) and come back as generic items. OTHER entries set their own
            // package next.
            SMSReceiver.contactID = -1;
            SMSReceiver.phoneNumber = "0";
            PhoneListener.contactID = -1;
            PhoneListener.phoneNumber = "0";
            AccessibilityService.packageName = "";
            // A missing type defaults to SMS.
            type = bundle.getShort("com.raltanor.notify.restore_type"+i, RectView.SMS);
            // A contact entry is replayed as an SMS, a missed call or both, following its saved
            // flags.
            if (type == RectView.CONTACT){
                if (bundle.getBoolean("com.raltanor.notify.SMS"+i, false))
                    updateGUI(RectView.SMS, "0");
                if (bundle.getBoolean("com.raltanor.notify.MISSED"+i, false))
                    updateGUI(RectView.MISSED, "0");
            }
            else if (type == RectView.OTHER){
                // The saved key of an OTHER item is its package name.
                AccessibilityService.packageName = bundle.getString("package"+i);
                updateGUI(RectView.OTHER, "");
            }
            else {
                // The package string (the item's key) is used only by the EMAIL branch. For other
                // types it is ignored.
                updateGUI(type, bundle.getString("package"+i));
            }
            // Each item gets its saved count back. A contact entry came back under the generic
            // key, so its own key finds nothing.
            Items restored = itemsList.get(bundle.getString("package"+i));
            // The saved count replaces whatever count updateGUI left. Example: restore_count2 of 3
            // under an email key gives that email item a count of 3.
            if (restored != null)
                restored.count = bundle.getInt("restore_count"+i);
        }
        isRedraw = true;
    }

    /**
     * A fresh dm picks up the rotated width and height that setCoordinates and the backgrounds
     * use.
     */
    public void reorient(){
        dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // Removing the pending redraw before posting it again means several calls within 500 ms
        // give a single redraw, 500 ms after the last call.
        removeCallbacks(redrawComplete);
        postDelayed(redrawComplete, 500);
        MainService.print("width x height " + dm.widthPixels + " x " + dm.heightPixels);
    }


    /**
     * Picks a random top-left corner that keeps the item on screen, then picks again while it
     * overlaps an item already placed in this pass.
     */
    private void setCoordinates(Items item, int counter){
        int width = item.width;
        int height = item.height;

        // Example: a 480 px wide screen and a 100 px item give x from 0 to 379. When the item is
        // as wide or as high as the screen, the bound would be zero or negative, which
        // Random.nextInt rejects, so 100 is used instead.
        item.x = random.nextInt(dm.widthPixels - width <= 0 ? 100 : dm.widthPixels - width);
        item.y = random.nextInt(dm.heightPixels - height <= 0 ? 100 : dm.heightPixels - height);

        // if icons are overlapping then find a new spot
        boolean isOverlap = true;
        int tempCnt = 0;
        int maxTries = 11;
        // overlapCount is the number of items placed so far in this pass, and manualDraw resets
        // it. The first item therefore skips the check.
        if (overlapCount != 0){
            // Each overlapping check is followed by a new random spot, up to 11 times. The spot
            // from the last of these is kept without another check, so it may still overlap.
            while ( maxTries > 0 && isOverlap ){
                tempCnt = 0;
                isOverlap = false;
                try{
                    // The map keeps insertion order and manualDraw places items in that order, so
                    // the first overlapCount values are exactly the items already placed. The item
                    // is never compared with its own spot.
                    for (Iterator<Items> ii = itemsList.values().iterator(); ii.hasNext() && (tempCnt < overlapCount); tempCnt++){
                        Items d = ii.next();
                        // Axis-aligned rectangle intersection with strict comparisons, so touching
                        // edges are not an overlap. Example: an item at x 0 with width 50 beside
                        // one at x 50 gives 50 > 50, which is false.
                        if ( (item.x < (d.x + d.width)) && ((item.x+width) > d.x) && (item.y < (d.y + d.height)) && ((item.y+height) > d.y) ){
                            isOverlap=true;
                            break;
                        }
                    }
                }catch(java.util.ConcurrentModificationException e){
                    // do nothing
                }
                if (isOverlap == false)
                    break;

                item.x = random.nextInt(dm.widthPixels - width <= 0 ? 100 : dm.widthPixels - width);
                item.y = random.nextInt(dm.heightPixels - height <= 0 ? 100 : dm.heightPixels - height);
                maxTries--;
            }
        }

        // Counts this item as placed, for the items that follow.
        overlapCount++;
    }


    /**
     * Returns true for every event, so the view keeps receiving the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event){
        super.onTouchEvent(event);
        if (Static.isLaunchApps){
            MainService.print("touch screen event1");
            MainService.print("===================: " + event.getAction());

            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Only the first item hit in map order is taken. The vibration confirms the
                    // hit, and the long-press timer starts.
                    for (Map.Entry<String, Items> entry : itemsList.entrySet()){
                        Items item = entry.getValue();
                        if (item.isClicked(event.getX(), event.getY())){
                            vibrator.vibrate(250);
                            keyOfLauncher = entry.getKey();
                            isDown = true;
                            postDelayed(longPress, Consts.LONG_PRESS_DURATION);
                            break;
                        }
                    }
                    break;
                // Lifting the finger cancels the pending long press, so releasing before
                // Consts.LONG_PRESS_DURATION launches nothing.
                case MotionEvent.ACTION_UP:
                    MainService.print("action_up");
                    isDown = false;
                    removeCallbacks(longPress);
                    break;
                // A move falls through to default and changes nothing, so the long press still
                // fires if the finger stays down.
                case MotionEvent.ACTION_MOVE:
                    MainService.print("action_move");
                default:
                    break;
            }
        }

        // Each event also goes to the gesture detector, when one exists, for double-tap handling.
        if (gd != null)
            gd.onTouchEvent(event);
        return true;
    }

    /* Override methods defined in OnGestureListener */
    @Override
    public boolean onDown(MotionEvent arg0) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
        MainService.print("Long press baby");
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    /**
     * Clears isDown, so a long-press callback that still fires does nothing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        MainService.print("single tap up");
        isDown = false;
        return false;
    }

    /**
     * Builds the launch intent on a background thread. onPostExecute then starts it on the UI
     * thread after the lock is released. The task is created inside longPress, so key stays on the
     * pressed item even if a later press changes keyOfLauncher.
     */
    private class LaunchApp extends AsyncTask<Context, Void, Intent>{

        String packageName;
        // the pressed item's key, taken when the long press fires
        String key = keyOfLauncher;

        public LaunchApp(String packageName){
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute(){}

        @Override
        protected Intent doInBackground(Context... arg0) {
            Intent launchIntent = null;
            MainService.print("trying to figure out package: " + packageName);
            // Two package names get fixed intents instead of a launcher lookup: contacts opens the
            // contacts list, and the phone package opens the call log by its directory MIME type.
            if (packageName.equals("com.android.contacts")){
                launchIntent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
            }  else if (packageName.equals("com.android.phone")){
                launchIntent = new Intent();
                launchIntent.setAction(Intent.ACTION_VIEW);
                launchIntent.setType("vnd.android.cursor.dir/calls");
            } else if (packageName != null) {
                Intent tempIntent = arg0[0].getPackageManager().getLaunchIntentForPackage(packageName);
                // When the k9 package has no launch intent, a second package name is tried.
                if (packageName.equals("com.fsck.k9") && tempIntent == null)
                    tempIntent = arg0[0].getPackageManager().getLaunchIntentForPackage("org.koxx.k9ForPureWidget");
                if (tempIntent != null){
                    // A new MAIN/LAUNCHER intent is built from only the component of the launch
                    // intent. Without a component the result stays null.
                    ComponentName name = tempIntent.getComponent();
                    if (name != null){
                        launchIntent = new Intent(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setComponent(name);
                    }
                }
            }
            return launchIntent;
        }

        @Override
        protected void onPostExecute(final Intent intent){
            // A null intent means no app was found. A toast is shown and the item stays in place.
            if (intent != null){
                if (MainService.mainService != null)
                    MainService.mainService.setLock(false);
                // setFlags replaces any flags already on the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // The activity starts 500 ms after the lock is released. The item pressed for this
                // launch is removed only if startActivity succeeds.
                postDelayed(new Runnable(){
                    public void run(){
                        try{
                            getContext().startActivity(intent);
                            itemsList.remove(key);
                            if (totalVisibleIcons > 0)
                                totalVisibleIcons--;
                        }catch (ActivityNotFoundException e){
                            Toast.makeText(getContext(), R.string.app_not_found, Toast.LENGTH_LONG).show();
                        }
                    }
                }, 500);
            } else {
                Toast.makeText(getContext(), R.string.app_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Set in the constructor only when double tap is in use; otherwise it stays null.
     */
    public GestureDetector gd;

    /**
     * Returns null when no weather item is in the map.
     */
    public Weather getWeatherItem(){
        if (itemsList.containsKey(WEATHER_S))
            return (Weather) itemsList.get(WEATHER_S);
        else
            return null;
    }

    /**
     * State of the periodic draw loop. surfaceHolder is set only in resume, so a manualDraw that
     * runs before resume takes its error path.
     */
    Thread thread;
    int movingInterval;
    SurfaceHolder surfaceHolder;

    /**
     * Clearing running stops the loop after the current frame. The interrupt cuts short the sleep
     * in run, or the surface wait in manualDraw, so the thread ends promptly.
     */
    public synchronized void pause() {
        MainService.print("Pausing thread id " + Thread.currentThread().getId());
        running = false;
        thread.interrupt();
        MainService.print("Thread paused");
    }

    public synchronized void resume(int interval) {
        MainService.print("Starting thread");

        surfaceHolder = getHolder();
        // If no counted items are left, the screen activity is closed. The draw loop is still
        // started below.
        if (totalVisibleIcons == 0 && ScreenActivity.screenActivity != null){
            ScreenActivity.screenActivity.destroySelf();
        }

        running = true;
        // A new thread starts only when none is alive, so repeated resume calls do not run two
        // loops.
        if (thread != null) {
            if (!thread.isAlive()){
                thread = new Thread(this);
                thread.start();
            }
        }
        else {
            thread = new Thread(this);
            thread.start();
        }

        this.movingInterval = interval;
    }

    boolean running = false;

    /**
     * Draws one frame, sleeps movingInterval ms and repeats while running. An interrupt from pause
     * ends the loop, and so does the IllegalArgumentException that sleep throws for a negative
     * interval.
     */
    @Override
    public void run() {
        while(running){
            manualDraw();
            try {
                Thread.sleep(movingInterval);
            } catch (InterruptedException e) {
                running = false;
            } catch (IllegalArgumentException iae){
                running = false;
            }
        }
    }

    /**
     * Draws one frame: a background over the full display size, then every item at a new random
     * spot. Both callers, the redraw threads and the run loop, are background threads.
     */
    private void manualDraw()
    {
        // Without a holder, which means resume has not run yet, nothing is drawn. An error toast
        // is posted through the activity's handler rather than shown from this thread, and the
        // current stack is logged.
        if (surfaceHolder == null) {
            if (MainService.mainService != null && ScreenActivity.screenActivity != null
                    && ScreenActivity.screenActivity.mHandler != null) {
                ScreenActivity.screenActivity.mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(MainService.mainService, R.string.encountered_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i=0; i<stack.length;i++){
                Log.e("NoLED", stack[i].toString());
            }
            return;
        }
        MainService.print("REDRAW thread id: " + Thread.currentThread().getId());
        // sleep until surface is valid

        while (!surfaceHolder.getSurface().isValid()){
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // pause interrupted the draw thread: stop waiting, so its loop can end
                return;
            }
        }

        if (surfaceHolder.getSurface().isValid()){
            // lockCanvas can return null, and then nothing is drawn or posted.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null)
            {
                // reset counter for coordinates
                overlapCount = 0;
                // The canvas is posted back before returning so the surface does not stay locked.
                if (dm == null){
                    Toast.makeText(getContext(), R.string.encountered_error, Toast.LENGTH_LONG).show();
                    surfaceHolder.unlockCanvasAndPost(canvas);
                    return;
                }
                // start drawing background into the main canvas
                if (Static.isBlink && Static.isWhiteBackground && mWhiteBackground != null){
                    // The bounds come from dm, not from the canvas, so they follow reorient.
                    mWhiteBackground.setBounds(0, 0, dm.widthPixels, dm.heightPixels);
                    mWhiteBackground.draw(canvas);
                }
                else if (mBlackBackground != null){
                    mBlackBackground.setBounds(0, 0, dm.widthPixels, dm.heightPixels);
                    mBlackBackground.draw(canvas);
                }

                // manualDraw is called from both the redraw threads and the run loop. The items
                // are drawn under the view's lock, which updateGUI and the erase methods also hold,
                // so the map does not change mid-iteration.
                synchronized (this){
                    try{
                        // Each item gets a new position on every frame. An exception while placing
                        // or drawing skips the remaining items for this frame, but the canvas is
                        // still posted below.
                        for (Iterator<Items> ii = itemsList.values().iterator(); ii.hasNext(); ){
                            Items temp = ii.next();
                            setCoordinates(temp, overlapCount);
                            temp.draw(canvas, dm, random, isTopRight);
                        }
                    } catch (ConcurrentModificationException cme){
                    } catch (NullPointerException npe){
                    }
                }

                try{
                    // If the surface went away meanwhile, posting throws IllegalArgumentException
                    // and an error toast is shown through the service.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                } catch (IllegalArgumentException iae){
                    if (MainService.mainService != null)
                        Toast.makeText(MainService.mainService, R.string.encountered_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
