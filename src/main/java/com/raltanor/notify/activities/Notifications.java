/*
 * Builds and shows the list of LED notification settings: fixed rows for SMS, missed calls, chat,
 * voicemail, charging, displayed time and weather, then one row per Google account and per K9
 * account, then rows for monitored apps and a test screen. On each resume a background thread
 * fetches both account lists, then posts postFinished to the main-thread handler, which builds the
 * Model list with getModel and get and installs a new adapter. Each Model carries preference keys
 * and defaults, and writes its changes back through saveBoolean and saveInt. Tapping a row routes
 * on its notification id in onItemClick to CustomPref, MonitoredApps, TestNotifications or the
 * weather add-on.
 */
package com.raltanor.notify.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltanor.notify.R;
import com.raltanor.notify.customview.RectView;
import com.raltanor.notify.customview.classes.InteractiveArrayAdapter;
import com.raltanor.notify.customview.classes.Model;
import com.raltanor.notify.customview.classes.NotificationsViewHolder;
import com.raltanor.notify.receivers.K9Receiver;
import com.raltanor.notify.utils.SavePrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is passed to every Model as its save-prefs listener and set as the list's click
 * listener, so both preference writes and row taps come back here.
 */
public class Notifications extends Activity implements Model.OnSavePrefsListener, AdapterView.OnItemClickListener {
   public enum Types {
      SMS, MISSED, MONITORED, TEST, CHARGE}

   /**
    * Intent extra key under which onItemClick passes a row's notification id (a short) to
    * CustomPref.
    */
   public static final String BUNDLE_TYPE = "com.raltanor.notify.noled.bundle_type";

   /**
    * Notification ids, stored in each Model with setTypeOfNotification and switched on in
    * onItemClick; the SMS row, for example, carries 4.
    */
   public static final short MISSED = 0;
   public static final short OTHER = 1;
   public static final short MONITORED = 2;
   public static final short TEST = 3;
   public static final short SMS = 4;
   public static final short WEATHER = 5;
   public static final short CHARGE = 6;
   public static final short GTALK = 7;
   public static final short VOICEMAIL = 8;
   public static final short TIME = 9;
   /**
    * Capability levels passed to Model.setType; this numbering is separate from the notification
    * ids above even where values match (TYPE_FULL and MISSED are both 0).
    */
   public static final short TYPE_FULL = 0;// full capabilities
   public static final short TYPE_NOICON = 1;// disallow icon
   public static final short TYPE_NOICON_NOCOLOR = 2;// disallow icon
                                                     // and color
   public static final short TYPE_NONE = 3;// no icon, no color, no param.
   public static final short TYPE_MONITORED = 4;

   /**
    * Equals 4 + 1 = 5, the number of capability levels 0 through 4.
    */
   public static final int TYPES_SIZE = TYPE_MONITORED + 1;
   private ListView lv;
   private InteractiveArrayAdapter ia;
   private Handler mHandler;
   /**
    * Both account arrays are assigned by the background thread in onResume and read by getModel on
    * the main thread; they stay null until the first fetch finishes.
    */
   private Account[] accountsG;
   private ProgressDialog progressDialog;
   private String[] accountsK9;

   /**
    * Runs on the main thread through mHandler after the account fetch; each run builds a new
    * adapter from a fresh getModel list and replaces the old one.
    */
   Runnable postFinished = new Runnable() {
      public void run() {
         ia = new InteractiveArrayAdapter(Notifications.this, getModel());
         lv.setAdapter(ia);
         removeDialog();
      }
   };

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      setContentView(R.layout.notifications_layout);
      lv = ((ListView) this.findViewById(R.id.list_view));
      // Indeterminate wait dialog, shown only here in onCreate and dismissed when postFinished
      // first runs.
      progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);

      // Created on the main thread, so the background thread's post lands there; it is also handed
      // to SavePrefs and populateK9.
      mHandler = new Handler();
      lv.setOnItemClickListener(this);
   }

   @Override
   protected void onResume() {
      // A new thread starts on every resume, so coming back from CustomPref or MonitoredApps
      // refetches the accounts and rebuilds the list.
      Thread retrieveAsync = new Thread(new Runnable() {
         public void run() {

            // getting all the accounts happens first in ASync mode
            AccountManager accountManager = AccountManager.get(Notifications.this);
            // Only accounts of type "com.google" become email rows; if there are none, the first
            // account loop in getModel adds nothing.
            accountsG = accountManager.getAccountsByType("com.google");
            // getModel reads the length of this result, so it must be an array, possibly empty.
            accountsK9 = K9Receiver.populateK9(getApplicationContext(), mHandler);
            // Both arrays are assigned before this post, and list work is left to the main thread.
            mHandler.post(postFinished);
         }
      });
      retrieveAsync.start();

      super.onResume();
   }

   /**
    * Called by Models through OnSavePrefsListener and also by get to force weatherEnable off; it
    * forwards the write to SavePrefs with this activity and the handler.
    */
   public void saveBoolean(String pref, boolean newValue) {
      SavePrefs.saveBoolean(pref, newValue, this, mHandler);
   }

   public void saveInt(String pref, int newValue) {
      SavePrefs.saveInt(pref, newValue, this, mHandler);
   }

   private void removeDialog() {
      // An IllegalArgumentException from dismiss is swallowed, so postFinished still completes
      // normally.
      try {
         if (progressDialog != null)
            progressDialog.dismiss();
      } catch (IllegalArgumentException e) {
         // Do nothing.
      }
   }

   /**
    * Seven fixed rows come first, then Google accounts, K9 accounts, monitored apps and test; with
    * two Google accounts and one K9 account the list has 7 + 2 + 1 + 2 = 12 rows.
    */
   private List<Model> getModel() {
      List<Model> list = new ArrayList<Model>();
      // SMS
      list.add(get(RectView.SMS, TYPE_FULL));
      // missed calls
      list.add(get(RectView.MISSED, TYPE_FULL));
      // gtalk
      list.add(get(RectView.GTALK, TYPE_FULL));
      // voicemail
      list.add(get(RectView.VMAIL, TYPE_FULL));
      // charging
      list.add(get(RectView.CHARGE, TYPE_NOICON));
      // displayed time
      list.add(get(RectView.PERMTIME, TYPE_NOICON));
      // weather
      list.add(get(RectView.WEATHER, TYPE_NOICON_NOCOLOR));
      // Keys embed the account name: an account named "work" uses "emailColor|work", "email|work"
      // and "emailIcon|work", defaulting to magenta, enabled and icon off.
      for (int i = 0; i < accountsG.length; i++) {
         Model temp = new Model(accountsG[i].name, this, this);
         temp.setColorPref("emailColor|" + accountsG[i].name);
         temp.setDefColor(Color.MAGENTA);
         temp.setIsEnabledPref("email|" + accountsG[i].name);
         temp.setDefEnabled(true);
         temp.setIsIconPref("emailIcon|" + accountsG[i].name);
         temp.setDefIconEnabled(false);
         temp.setType(TYPE_FULL);
         list.add(temp);
      }
      // K9 accounts
      for (int i = 0; i < accountsK9.length; i++) {
         // K9 keys use their own prefixes ("emailk9|", "emailColork9|k9|", "emailIconk9|k9|"), so
         // a K9 account and a Google account with the same name keep separate settings; K9 rows
         // default to blue.
         Model temp = new Model("K9: " + accountsK9[i], this, this);
         temp.setColorPref("emailColork9|k9|" + accountsK9[i]);
         temp.setDefColor(Color.BLUE);
         temp.setIsEnabledPref("emailk9|" + accountsK9[i]);
         temp.setDefEnabled(true);
         temp.setIsIconPref("emailIconk9|k9|" + accountsK9[i]);
         temp.setDefIconEnabled(false);
         temp.setType(TYPE_FULL);
         list.add(temp);
      }
      // just add MONITORED APP intent and also show OTHER as one of them
      Model temp = new Model(this.getString(R.string.monitored_apps_title), this, this);
      temp.setSummary(this.getString(R.string.monitored_apps_summary));
      temp.setType(TYPE_NONE);
      temp.setIsIconPref("otherIcon");
      temp.setDefIconEnabled(false);
      temp.setTypeOfNotification(MONITORED);
      list.add(temp);

      // The test row has no preference keys; its TEST id makes a tap open TestNotifications.
      temp = new Model(this.getString(R.string.test), this, this);
      temp.setType(TYPE_NONE);
      temp.setTypeOfNotification(TEST);
      // on click -> intent to test activity
      list.add(temp);
      return list;
   }

   /**
    * The switch keys are RectView's type codes, which differ from this class's notification
    * constants: RectView.SMS (0) builds the SMS row, whose constant here is SMS = 4. Any other key
    * leaves temp null, so setType throws NullPointerException.
    */
   private Model get(short typeOfNotification, short type) {
      Model temp = null;
      switch (typeOfNotification) {
         case RectView.MISSED: {
            temp = new Model(this.getString(R.string.missed_toggle_title), this, this);
            temp.setSummary(this.getString(R.string.click_for_more_options));
            temp.setColorPref("missedColor");
            temp.setDefColor(Color.rgb(255, 0, 129));
            temp.setIsEnabledPref("missedEnable");
            temp.setDefEnabled(true);
            temp.setIsIconPref("missedIcon");
            temp.setDefIconEnabled(false);
            temp.setTypeOfNotification(Notifications.MISSED);
            break;
         }
         case RectView.GTALK: {
            temp = new Model(this.getString(R.string.gtalk_toggle_title), this, this);
            temp.setColorPref("gtalkColor");
            temp.setDefColor(Color.YELLOW);
            temp.setIsEnabledPref("gtalkEnable");
            temp.setDefEnabled(true);
            temp.setIsIconPref("gtalkIcon");
            temp.setDefIconEnabled(false);
            temp.setTypeOfNotification(GTALK);
            break;
         }
         case RectView.VMAIL: {
            temp = new Model(this.getString(R.string.voicemail_toggle_title), this, this);
            temp.setColorPref("vmailColor");
            temp.setDefColor(Color.RED);
            temp.setIsEnabledPref("vmailEnable");
            temp.setDefEnabled(true);
            temp.setIsIconPref("vmailIcon");
            temp.setDefIconEnabled(false);
            temp.setTypeOfNotification(VOICEMAIL);

            break;
         }
         // The time row sets no icon key and is off by default, in line with the TYPE_NOICON level
         // getModel passes for it.
         case RectView.PERMTIME: {
            temp = new Model(this.getString(R.string.displaytime_toggle_title), this, this);
            temp.setColorPref("displayedTimeColor");
            temp.setDefColor(Color.DKGRAY);
            temp.setIsEnabledPref("displaytimeEnable");
            temp.setDefEnabled(false);
            temp.setTypeOfNotification(TIME);

            break;
         }
         case RectView.WEATHER: {
            temp = new Model(this.getString(R.string.weather_toggle_title), this, this);
            temp.setSummary(this.getString(R.string.weather_toggle_summary));
            temp.setTypeOfNotification(WEATHER);
            // When no activity answers the weather launch action, the row gets no enable key and a
            // disabled checkbox, and a stored true for weatherEnable is rewritten as false so the
            // setting cannot stay on.
            if (!isWeatherInstalled()){
               temp.setCheckBoxDisabled(true);
               // disable weather, in case it was
               if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("weatherEnable", false)) {
                  saveBoolean("weatherEnable",
                           false);
               }
            } else{
            temp.setIsEnabledPref("weatherEnable");
            temp.setDefEnabled(false);
            }
            break;
         }
         case RectView.SMS: {
            temp = new Model(this.getString(R.string.sms_toggle_title), this, this);
            temp.setSummary(this.getString(R.string.click_for_more_options));
            temp.setColorPref("smsColor");
            temp.setDefColor(Color.rgb(0, 180, 0));
            temp.setIsEnabledPref("smsEnable");
            temp.setDefEnabled(true);
            temp.setIsIconPref("smsIcon");
            temp.setDefIconEnabled(false);
            temp.setTypeOfNotification(SMS);

            break;
         }
         case RectView.CHARGE: {
            temp = new Model(this.getString(R.string.charging_title), this, this);
            temp.setSummary(this.getString(R.string.click_for_more_options));
            temp.setColorPref("chargingColor");
            temp.setDefColor(Color.YELLOW);
            temp.setIsEnabledPref("chargingEnable");
            // Charging is off by default, unlike SMS, missed calls, chat and voicemail.
            temp.setDefEnabled(false);
            // no icon preference for charging
            temp.setTypeOfNotification(CHARGE);
            break;
         }
      }
      // The capability level from the caller is applied after the switch, so each case only sets
      // keys, defaults and the id.
      temp.setType(type);
      return temp;

   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      // Expects the row view's tag to be a NotificationsViewHolder whose text view is tagged with
      // that row's Model.
      NotificationsViewHolder vh = (NotificationsViewHolder) view.getTag();
      Model model = (Model) vh.text.getTag();
      Bundle bundle = null;
      Intent intent = null;
      // Six ids (MISSED, SMS, CHARGE, GTALK, VOICEMAIL, TIME) open CustomPref with the id under
      // BUNDLE_TYPE, so the voicemail row passes 8; an id with no case, such as OTHER, starts
      // nothing.
      switch (model.getTypeOfNotification()) {
         case MISSED:{
            bundle = new Bundle();
            bundle.putShort(BUNDLE_TYPE, model.getTypeOfNotification());
         intent = new Intent(this, CustomPref.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
            break;
         }
         case SMS:{
            bundle = new Bundle();
            bundle.putShort(BUNDLE_TYPE, model.getTypeOfNotification());
         intent = new Intent(this, CustomPref.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
            break;
         }
         case CHARGE:{
            bundle = new Bundle();
            bundle.putShort(BUNDLE_TYPE, model.getTypeOfNotification());
         intent = new Intent(this, CustomPref.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
            break;
         }

         case GTALK:{
            bundle = new Bundle();
            bundle.putShort(BUNDLE_TYPE, model.getTypeOfNotification());
         intent = new Intent(this, CustomPref.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
            break;
         }
         case VOICEMAIL:{
            bundle = new Bundle();
            bundle.putShort(BUNDLE_TYPE, model.getTypeOfNotification());
         intent = new Intent(this, CustomPref.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
            break;
         }
         case TIME:{
            bundle = new Bundle();
            bundle.putShort(BUNDLE_TYPE, model.getTypeOfNotification());
         intent = new Intent(this, CustomPref.class);
         intent.putExtras(bundle);
         this.startActivity(intent);
            break;
         }
         case MONITORED:{
            startActivity(new Intent(this, MonitoredApps.class));
            break;
         }
         case TEST:{
             intent = new Intent(this, TestNotifications.class);
             // With CLEAR_TOP, an existing TestNotifications in the task is brought forward and
             // the activities above it are closed instead of stacking another copy.
             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             this.startActivity(intent);
            break;
         }
         case WEATHER:{
            // Checked again at tap time, because the add-on can be installed or removed after the
            // list was built.
            if(isWeatherInstalled()){
               intent = new Intent(
                        "com.devasque.noled.weather.LAUNCH");
               // Passes the saved "locale" preference, or "def" when none is stored.
               intent.putExtra("locale", PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "def") );
               this.startActivity(intent);
            }else{
               showGoToWeatherMarketDialog();
            }
            
         }
      }
   }
   
   private boolean isWeatherInstalled(){
      // MATCH_DEFAULT_ONLY counts only activities that accept an implicit launch of this action; a
      // null result means the add-on is treated as absent.
      ResolveInfo i = this.getPackageManager().resolveActivity(new Intent(
               "com.devasque.noled.weather.LAUNCH"), PackageManager.MATCH_DEFAULT_ONLY);
      if (i == null) {
         return false;
      }else{
         return true;
      }
   }

   /**
    * The dialog cannot be cancelled, so the user must pick a button; yes opens the add-on's store
    * page and no just closes it.
    */
   protected void showGoToWeatherMarketDialog() {

      // weather not installed, prompt to download it

      new AlertDialog.Builder(this).setMessage(this.getString(R.string.weather_dialog_prompt)).setPositiveButton(R.string.yes,
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // ACTION_VIEW on the store URL lets whichever installed app handles that link
                     // open the add-on's page.
                     Intent marketIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(
                              Uri.parse("https://play.google.com/store/apps/details?id=com.devasque.noled.weather"));
                     Notifications.this.startActivity(marketIntent);

                  }
               }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            // Do nothing.

         }
      }).setCancelable(false).show();

   }

}
