/*
 * Builds and runs the app's main settings screen. onCreate shows a progress dialog and sets an
 * empty placeholder screen, then a worker thread collects account names through
 * K9Receiver.populateK9. The createHierarchy runnable then builds the full preference tree on the
 * main thread and swaps it in. Every preference is backed by the default SharedPreferences.
 * onSharedPreferenceChanged, registered only between onResume and onPause, reacts to writes: it
 * refreshes summaries, enables or disables dependent items, keeps linked options consistent and
 * pushes changes into the running MainService through its static fields. onStart handles the
 * one-off prompts (backup restore and tutorial on first use, a donation reminder driven by a start
 * counter, stored error reports and an accessibility prompt), and onStop asks AlarmScheduleHelper
 * to reschedule sleep and start times.
 */
package com.raltanor.notify.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.webkit.WebViewDatabase;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.raltanor.notify.MainService;
import com.raltanor.notify.R;
import com.raltanor.notify.customview.ColorPreference;
import com.raltanor.notify.customview.TimePickerPreference;
import com.raltanor.notify.customview.TutorialDialog;
import com.raltanor.notify.errorhandler.ErrorReporter;
import com.raltanor.notify.receivers.ChargingReceiver;
import com.raltanor.notify.receivers.EnableDisableNoLEDReceiver;
import com.raltanor.notify.receivers.K9Receiver;
import com.raltanor.notify.services.AccessibilityService;
import com.raltanor.notify.services.helpers.AlarmScheduleHelper;
import com.raltanor.notify.utils.BackupAndRestore;
import com.raltanor.notify.utils.LogReadWrite;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/*******************************************
 *                                          
 *            Preferences Screen             
 *                                          
 *******************************************/

public class Preference extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Sized in createHierarchy to one slot per queried account, plus one per k9Accounts entry,
     * plus seven. onSharedPreferenceChanged treats slots 0 to 6 as the fixed color keys and every
     * slot from 7 on as an email color. With 2 accounts and 1 k9 account the length is 2 + 1 + 7 =
     * 10, and slots 7 to 9 are the email colors.
     */
    ColorPreference[] colorDialogs;
    /**
     * Filled on a worker thread in onCreate before createHierarchy is posted. createHierarchy and
     * restoreDefaults both read its length, so neither may run before that assignment.
     */
    public String[] k9Accounts;
    /**
     * root stays null until the full hierarchy is built, and becomes null again in onDestroy.
     * onSharedPreferenceChanged returns early while it is null.
     */
    PreferenceScreen root, logDialog;
    Locale defLocale;
    /**
     * Static handle to the live activity. It is set in onCreate and onResume and cleared in
     * onDestroy. createPreferenceHierarchy passes it to PreferenceLayout helpers, and the theme
     * branch of the listener uses it for a toast.
     */
    public static Preference preference;
    /**
     * Shown in onCreate while the hierarchy is being built and dismissed at the end of
     * createHierarchy.
     */
    ProgressDialog progressDialog;
    public ProgressDialog tutorialProgressDialog;

    CheckBoxPreference chargePref, charge100Pref, charge100DisablePref,
            launchApps, proximity;
    CheckBoxPreference onOff;
    TimePickerPreference sleepTime, startTime;
    /**
     * Public, so they can be assigned and read outside this class. The listener toggles
     * unlockWithHome and disableTouch to keep the unlock options consistent, and the SMS-app check
     * skips its dialog while delaySMS is null.
     */
    public CheckBoxPreference unlockWithHome, disableTouch, delaySMS;
    CheckBoxPreference weatherPref;
    TutorialDialog tutorialDialog;
    /**
     * Read from 'firstTime' in onStart. createPreferenceHierarchy skips the SMS-app check while it
     * is true, so the first run shows only the backup or tutorial prompts.
     */
    boolean isFirst;
    CharSequence[] entries = null;
    CharSequence[] entryValues = null;

    /**
     * Set in onCreate and returned by getInstance; unlike preference, onDestroy leaves it as it
     * is.
     */
    static Preference instance = null;

    /**
     * Created on the main thread in onCreate, so runnables the worker thread posts to it run on
     * the UI thread.
     */
    Handler handler;
    @SuppressWarnings("deprecation")
    private Runnable createHierarchy = new Runnable() {
        @Override
        public void run() {
            // The account lookup is repeated here only to size colorDialogs; the accounts
            // themselves are not kept.
            AccountManager manager = AccountManager.get(Preference.this);
            Account[] accounts = manager
                    .getAccountsByType("com.google");

            // The extra seven slots match the fixed color keys that onSharedPreferenceChanged
            // indexes 0 to 6.
            colorDialogs = new ColorPreference[accounts.length
                    + k9Accounts.length + 7];

            // root is assigned before the screen is installed, and the change listener starts
            // acting only from here on, since it ignores events while root is null.
            root = createPreferenceHierarchy();

            setPreferenceScreen(root);
            // dismiss can throw IllegalArgumentException, for example when the dialog's window is
            // no longer attached because the activity went away during the build. The exception is
            // absorbed so the runnable ends quietly after the screen is already set.
            try {

                if (progressDialog != null) {

                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
            }
        }
    };

    /**
     * Returns whatever onCreate last stored, which is null before any instance has been created.
     */
    public static Preference getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before any override, so that choosing 'def' later in onSharedPreferenceChanged
        // can bring back the device's own locale.
        defLocale = Locale.getDefault();
        instance = this;
        // check if there's a language set. If so, change the locale
        String locale = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("locale", "def");
        // A stored code is either a bare language such as 'de', used as is, or a language and a
        // country separated by one character. For example, 'pt_BR' has length 5, so substring(0,
        // 2) gives 'pt' and substring(3) gives 'BR'.
        if (!locale.equals("def")) {
            Locale mylocale;
            if (locale.length() > 3) {
                mylocale = new Locale(locale.substring(0, 2),
                        locale.substring(3));
            } else {
                mylocale = new Locale(locale);
            }
            // Only the locale is set on a fresh Configuration and applied to the base context's
            // resources. getString calls and the hierarchy built afterwards then use the chosen
            // language.
            Configuration conf = new Configuration();
            conf.locale = mylocale;
            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        handler = new Handler();
        // Indeterminate, and stays up until createHierarchy dismisses it once the real screen is
        // installed.
        progressDialog = ProgressDialog.show(Preference.this, "", getString(
                R.string.please_wait), true);

        // Create preferences screen.
        setPreferenceScreen(getPreferenceManager()
                .createPreferenceScreen(this));
        // Set after the empty placeholder screen above. The placeholder exists because onResume
        // runs before the posted createHierarchy and calls
        // getPreferenceScreen().getSharedPreferences(), which needs a screen to be present.
        preference = this;

        // We need to populate the array before we can generate a hierarchy.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // populateK9 runs off the main thread and receives handler. createHierarchy is
                // posted only after populateK9 returns, so the array is ready before the hierarchy
                // reads its length.
                k9Accounts = K9Receiver.populateK9(Preference.this, handler);
                handler.post(createHierarchy);
            }
        }).start();

    }

    // we do several things, display the tutorial (if it's the first time user
    // is using the app), update the count for the donation dialog (until that
    // appears), and display the accessibility dialog if necessary.
    @Override
    public void onStart() {
        // Defaults to true when the key is absent, which covers a fresh install and the state
        // after the reset-all entry clears every preference.
        isFirst = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("firstTime", true);
        boolean isDonated = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("donateD", false);
        // Start counter for the donation prompt. It rises by one per onStart until it reaches 11
        // and then stays there. For example, a stored 10 becomes 11 on the next start and the
        // dialog shows; at 11 the counter is not incremented, so the dialog shows on every start
        // until Later or Never is pressed.
        int count = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "prefStartCount", 0);

        if (count < 11) {
            count++;
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("prefStartCount", count).commit();
        }
        // Only the first-run path looks for a backup. That path ends in displayTutorial, which
        // clears 'firstTime', unless the user chooses to restore.
        if (isFirst) {

            // check if there's anything on the SDcard to be restored
            checkForBackup();

        }

        // The prompt needs both conditions: the user has not pressed Never ('donateD'), and the
        // counter sits exactly at 11.
        if (!isDonated && count == 11) {
            showDonateDialog();
        }

        // any errors recorded in the past?
        if (MainService.errorReporter == null) {
            // The error reporter is a shared static in MainService; it is created here if nothing
            // has created it yet.
            MainService.errorReporter = new ErrorReporter();
        }
        MainService.errorReporter.CheckErrorAndSendMail(this);

        // check if a user utilizes the accessibility feature, so we can notify
        // them that the service is off if it is.
        boolean userWantsToPoll = !PreferenceManager.getDefaultSharedPreferences(this).getString("monitoredApps", "").equals("");
        // The accessibility prompt appears only when some apps are configured for monitoring (a
        // non-empty 'monitoredApps' string) and the service flag says accessibility is not
        // running. The check repeats on every onStart.
        if (!AccessibilityService.isAccessibilityStarted && userWantsToPoll) {
            MonitoredApps.showAccessibilityDialog(this, handler, false);
        }
        super.onStart();
    }

    /*
     * Check external SDcard for backup. If found, ask user if we want to
     * restore. If not, just carry on with the tutorial screen
     */
    protected void checkForBackup() {
        // Both mounted states are accepted because restoring only needs to read the file. Any
        // other storage state goes straight to the tutorial.
        String state = Environment.getExternalStorageState();

        if (!(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(state))) {
            displayTutorial();
            return;
        }

        // The backup is looked for at a fixed path under the external storage root; only the
        // file's existence is tested here.
        String backupDBPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/NoLED/backup/preferences.xml";
        File file = new File(backupDBPath);
        if (file.exists()) {
            // Yes hands off to BackupAndRestore.restore and skips the tutorial. No shows the
            // tutorial, which also clears the first-time flag.
            new AlertDialog.Builder(Preference.this)
                    .setMessage(R.string.backup_found_dialog)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    BackupAndRestore
                                            .restore(Preference.this);
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    displayTutorial();
                                }
                            }).show();
        } else {
            displayTutorial();
        }
    }

    /**
     * displays the dialog for searching the market for weather extension
     */
    protected void showGoToWeatherMarketDialog() {
        // Yes opens the extension's store page through an ACTION_VIEW intent. No only closes the
        // dialog, and setCancelable(false) stops Back from dismissing it.
        new AlertDialog.Builder(Preference.this)
                .setMessage(getString(R.string.weather_dialog_prompt))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                Intent i = new Intent()
                                        .setAction(
                                                Intent.ACTION_VIEW)
                                        .setData(
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.example.noled.weather"));
                                startActivity(i);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            }
                        }).setCancelable(false).show();
    }

    /**
     * check if GoSMS is installed and if it is, alert user about a longer delay
     * needed to monitor the SMS
     */
    private void checkAndDisplayGoSMS() {
        // An explicit component with the MAIN action and the LAUNCHER category turns
        // resolveActivity into an install check. A non-null ResolveInfo means that SMS app's main
        // activity exists on the device.
        Intent test = new Intent();
        test.setAction("android.intent.action.MAIN");
        test.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.jb.gosms",
                "com.jb.gosms.ui.mainscreen.GoSmsMainActivity");
        test.setComponent(cn);
        ResolveInfo ri = getPackageManager().resolveActivity(test, 0);
        if (ri != null) {
            // The reminder needs three things: delaySMS must exist, the delay must be off, and
            // 'goSMSReminder' must still be true.
            if (delaySMS != null) {
                boolean goSMSReminder = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("goSMSReminder", true);
                if (!delaySMS.isChecked() && goSMSReminder) {

                    final Dialog goSMS = new Dialog(Preference.this);

                    goSMS.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    goSMS.setContentView(R.layout.gosms_dialog);
                    // Not cancelable, so the dialog closes only through its two buttons.
                    goSMS.setCancelable(false);

                    final CheckBox checkBox = (CheckBox) goSMS
                            .findViewById(R.id.GoSMSDontRemindMeCB);

                    Button buttonYes = (Button) goSMS
                            .findViewById(R.id.GoSMS_yes);

                    buttonYes.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Yes turns the SMS delay preference on before closing.
                            delaySMS.setChecked(true);
                            // Either button writes 'goSMSReminder' as false when the don't-remind
                            // box is ticked, so later builds of the screen skip this dialog.
                            if (checkBox.isChecked()) {
                                PreferenceManager
                                        .getDefaultSharedPreferences(Preference.this)
                                        .edit()
                                        .putBoolean("goSMSReminder", false)
                                        .commit();
                            }
                            goSMS.dismiss();
                        }
                    });

                    Button buttonNo = (Button) goSMS.findViewById(R.id.GoSMS_no);

                    buttonNo.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            if (checkBox.isChecked()) {
                                PreferenceManager
                                        .getDefaultSharedPreferences(Preference.this)
                                        .edit()
                                        .putBoolean("goSMSReminder", false)
                                        .commit();
                            }
                            goSMS.dismiss();
                        }
                    });
                    goSMS.show();
                }
            }
            // Logged whenever the app is found, even when no dialog was shown.
            MainService.print("GoSMS is detected. Introducing a delay");
        }
    }

    /**
     * display translators list
     */
    private void displayTranslatorsList() {

        // A titleless, non-cancelable dialog that only its OK button can dismiss.
        final Dialog myDialog = new Dialog(Preference.this);

        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.translators_list);

        Button button = (Button) myDialog
                .findViewById(R.id.translatorsDialogOKButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setCancelable(false);
        myDialog.show();

    }

    /**
     * display the tutorial dialog. This will be displayed the first time
     * the app is launched.
     */
    private void displayTutorial() {
        // The tutorial is shown only when WebViewDatabase.getInstance returns an instance;
        // otherwise a toast asks the user to reinstall.
        WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
        if (webViewDB != null) {
            tutorialDialog = new TutorialDialog(this);
            tutorialDialog.show();

            // A second progress dialog opens right after the tutorial dialog. This method does not
            // dismiss it; it is stored in the public tutorialProgressDialog field, which code
            // outside this class can reach.
            tutorialProgressDialog = ProgressDialog.show(Preference.this, "", getString(
                    R.string.please_wait), true);

            // 'firstTime' becomes false as soon as the tutorial appears, so it opens automatically
            // only once. The Tutorial entry in the list can still call this method on demand.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("firstTime", false).commit();

        } else {
            Toast.makeText(this, R.string.error_uninstall_reinstall,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // refresh the webpage for rotation
        if (tutorialDialog != null && tutorialDialog.isShowing()) {
            // Redraws the tutorial's content after a rotation or other configuration change
            // handled by this activity, but only while the dialog exists and is showing.
            tutorialDialog.refreshView();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A non-cancelable dialog with three buttons, each ending in dismiss: Donate opens
     * DonateActivity, Later rewinds the start counter, and Never sets 'donateD'.
     */
    private void showDonateDialog() {
        final Dialog donateD = new Dialog(Preference.this);

        donateD.requestWindowFeature(Window.FEATURE_NO_TITLE);
        donateD.setContentView(R.layout.donate_dialog);
        donateD.setCancelable(false);

        Button buttonOK = (Button) donateD.findViewById(R.id.donate_button);

        Button buttonLater = (Button) donateD
                .findViewById(R.id.donate_remind_again_button);

        Button buttonNever = (Button) donateD
                .findViewById(R.id.donate_never_button);

        buttonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent donateIntent = new Intent(Preference.this,
                        DonateActivity.class);
                // CLEAR_TOP brings an existing DonateActivity forward and finishes activities
                // above it, rather than stacking another copy.
                donateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(donateIntent);
                donateD.dismiss();
            }
        });

        // Later writes 3 to 'prefStartCount'. onStart then counts 4 through 11 again, so the
        // dialog returns on the eighth start after this one.
        buttonLater.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // reset the count
                PreferenceManager.getDefaultSharedPreferences(Preference.this)
                        .edit().putInt("prefStartCount", 3).commit();
                donateD.dismiss();
            }
        });

        buttonNever.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Never sets 'donateD', which onStart checks before showing this dialog again.
                PreferenceManager.getDefaultSharedPreferences(Preference.this)
                        .edit().putBoolean("donateD", true).commit();
                donateD.dismiss();
            }
        });

        donateD.show();

    }

    /**
     * Create the preference hierarchy for PreferenceActivity. This is the
     * massive part of this activity
     * 
     * @return PreferenceScreen returns prefscr
     */
    @SuppressWarnings("deprecation")
    private PreferenceScreen createPreferenceHierarchy() {

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
                this);

        // The on/off box has no key, so its state is not persisted. It mirrors whether
        // MainService.mainService was non-null when the screen was built, and setOnOffToggle
        // updates it afterwards.
        onOff = new CheckBoxPreference(this);
        onOff.setTitle(R.string.switch_on);
        onOff.setChecked(MainService.mainService != null);

        onOff.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(android.preference.Preference preference) {
                // A click does not start or stop the service here; it broadcasts
                // 'enableDisableNoLED' to EnableDisableNoLEDReceiver.
                Intent i = new Intent(Preference.this,
                        EnableDisableNoLEDReceiver.class);
                i.setAction("enableDisableNoLED");
                sendBroadcast(i);
                return true;
            }
        });

        root.addPreference(onOff);

        PreferenceCategory catNotif = new PreferenceCategory(this);
        catNotif.setTitle(R.string.notifications_cat_title);
        root.addPreference(catNotif);

        // This screen holds no preferences of its own and only serves as a link to the separate
        // Notifications activity.
        PreferenceScreen customNotPrefScr = getPreferenceManager()
                .createPreferenceScreen(this);
        customNotPrefScr.setTitle(R.string.notifications_cat_title);
        customNotPrefScr
                .setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(android.preference.Preference preference) {
                        startActivity(new Intent(Preference.this,
                                Notifications.class));
                        return false;
                    }
                });

        catNotif.addPreference(customNotPrefScr);

        // add the theme category
        PreferenceLayout.addThemes(preference, catNotif);

        // Built with the static preference handle rather than this. Both point to this activity
        // here, because onCreate assigned preference before posting the build.
        launchApps = new CheckBoxPreference(preference);
        launchApps.setKey("launchApps");
        launchApps.setDefaultValue(false);
        launchApps.setTitle(R.string.launch_apps);
        launchApps.setSummary(R.string.launch_apps_summary);
        catNotif.addPreference(launchApps);

        // * BATTERY *
        PreferenceCategory catBattery = new PreferenceCategory(this);
        catBattery.setTitle(R.string.battery_cat_title);
        root.addPreference(catBattery);

        PreferenceScreen saveBattery = getPreferenceManager()
                .createPreferenceScreen(this);
        saveBattery.setTitle(R.string.battery_scr_title);
        catBattery.addPreference(saveBattery);

        // Blink

        PreferenceScreen blinkPrefScr = getPreferenceManager()
                .createPreferenceScreen(this);

        blinkPrefScr.setTitle(R.string.blink_scr_title);
        blinkPrefScr.setSummary(R.string.blink_scr_summary);
        saveBattery.addPreference(blinkPrefScr);

        // Enable Blink
        final CheckBoxPreference blinkPref = new CheckBoxPreference(this);

        blinkPref.setKey("blink");
        blinkPref.setDefaultValue(false);
        blinkPref.setTitle(R.string.blink_enable);

        blinkPrefScr.addPreference(blinkPref);

        // add Blink preferences
        PreferenceLayout.addBlink(this, blinkPrefScr);

        PreferenceLayout.addBatterySaving(this, saveBattery);

        // Proximity
        proximity = new CheckBoxPreference(this);
        proximity.setKey("proximityG");
        proximity.setDefaultValue(false);
        proximity.setTitle(R.string.prox_title);
        proximity.setSummary(R.string.prox_summary);
        // isChecked already reflects the stored 'blink' value, because blinkPref was added with
        // its key. When blinking is on, proximity starts disabled, matching the rule that the
        // 'blink' branch of the listener enforces later.
        if (blinkPref.isChecked()) {
            proximity.setEnabled(false);
        }

        saveBattery.addPreference(proximity);

        // * Time *
        PreferenceCategory catTimes = new PreferenceCategory(this);
        catTimes.setTitle(R.string.time_cat_title);
        root.addPreference(catTimes);

        PreferenceScreen timesPenPrefScr = getPreferenceManager()
                .createPreferenceScreen(this);
        timesPenPrefScr.setTitle(R.string.time_scr_title);
        catTimes.addPreference(timesPenPrefScr);

        // to add preferences inside
        PreferenceLayout.addTimeAttributes(this, timesPenPrefScr);

        // Built with a null attribute set because it is created in code rather than inflated from
        // XML.
        sleepTime = new TimePickerPreference(Preference.this, null);
        sleepTime.setKey("sleepTime");
        sleepTime.setDefaultValue("0:0");
        sleepTime.setTitle(R.string.timeoutOffTime_title);
        // The deprecated Date constructor only needs to carry the hour and the minute.
        // DateFormat.getTimeFormat renders them in the device's 12- or 24-hour style, and '0:0' is
        // used when no time is stored yet.
        Date date = new Date(0, 0, 0, TimePickerPreference.getHour(PreferenceManager
                .getDefaultSharedPreferences(this).getString("sleepTime",
                        "0:0")), TimePickerPreference.getMinute(PreferenceManager
                .getDefaultSharedPreferences(this).getString("sleepTime",
                        "0:0")));
        String time = DateFormat.getTimeFormat(this).format(date);

        sleepTime.setSummary(getString(R.string.timeoutOffTime_summary) + " "
                + time);

        timesPenPrefScr.addPreference(sleepTime);

        startTime = new TimePickerPreference(Preference.this, null);
        startTime.setKey("startTime");
        startTime.setDefaultValue("0:0");
        startTime.setTitle(R.string.timeoutOnTime_title);
        // The summary is built the same way as for sleepTime, from the 'startTime' value.
        date = new Date(0, 0, 0, TimePickerPreference.getHour(PreferenceManager
                        .getDefaultSharedPreferences(this).getString(
                                "startTime", "0:0")), TimePickerPreference
                .getMinute(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("startTime", "0:0")));
        time = DateFormat.getTimeFormat(this).format(date);

        startTime.setSummary(getString(R.string.timeoutOnTime_summary) + " "
                + time);

        timesPenPrefScr.addPreference(startTime);
        // Both pickers start disabled unless 'sleepEnable' is set; the 'sleepEnable' branch of the
        // listener toggles them afterwards.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "sleepEnable", false)) {
            startTime.setEnabled(false);
            sleepTime.setEnabled(false);
        }
        // * CUSTOM PREFERENCES *
        PreferenceCategory catMisc = new PreferenceCategory(this);
        catMisc.setTitle(R.string.custom_cat_title);
        root.addPreference(catMisc);

        PreferenceScreen vibratePrefScr = getPreferenceManager()
                .createPreferenceScreen(this);
        vibratePrefScr.setTitle(R.string.vibrate_title);
        catMisc.addPreference(vibratePrefScr);

        // vibrate preference
        CheckBoxPreference vibrateOnOff = new CheckBoxPreference(this);
        vibrateOnOff.setTitle(R.string.vibrate_title);
        vibrateOnOff.setKey("vibrate");
        vibrateOnOff.setDefaultValue(false);

        vibratePrefScr.addPreference(vibrateOnOff);

        // The numeric input type only limits the keyboard. The value is still stored as a string,
        // defaulting to '10'.
        EditTextPreference editPref = new EditTextPreference(this);
        editPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        editPref.setTitle(R.string.vibrate_interval);
        editPref.setSummary(R.string.vibrate_summary);
        editPref.setDefaultValue("10");
        editPref.setKey("vibrateInterval");
        editPref.setDialogTitle(R.string.vibrate_dialog_title);
        editPref.setDialogMessage(R.string.vibrate_dialog_message);
        vibratePrefScr.addPreference(editPref);

        ListPreference vibTypePref = new ListPreference(this);
        vibTypePref
                .setEntries(getResources().getTextArray(R.array.vibrate_types));
        // Each entry value is a space-separated list of millisecond durations. When one is
        // selected, the 'vibrateType' branch of the listener turns it into a Vibrator pattern and
        // plays it as a preview.
        vibTypePref.setEntryValues(new String[] { "300", "1000",
                "300 100 300 100 300", "1000 100 1000 100 1000",
                "300 100 1000", "1000 100 300" });
        vibTypePref.setDialogTitle(R.string.vibrate_types_dialog_title);
        vibTypePref.setKey("vibrateType");
        vibTypePref.setTitle(R.string.vibrate_types_title);
        vibTypePref.setDefaultValue("1000");

        vibratePrefScr.addPreference(vibTypePref);

        PreferenceScreen audioReminderScr = getPreferenceManager()
                .createPreferenceScreen(this);
        audioReminderScr.setTitle(R.string.audio_reminder_title);
        catMisc.addPreference(audioReminderScr);

        CheckBoxPreference audioR = new CheckBoxPreference(this);
        audioR.setTitle(R.string.audio_reminder_title);
        audioR.setKey("audioReminder");
        audioR.setDefaultValue(false);

        audioReminderScr.addPreference(audioR);

        // The default is the system notification sound URI, stored as a string under
        // 'reminderRingtone'.
        RingtonePreference ringtonePref = new RingtonePreference(this);

        ringtonePref.setTitle(R.string.audio_reminder_ringtone_title);
        ringtonePref.setKey("reminderRingtone");
        ringtonePref.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        ringtonePref.setDefaultValue(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        audioReminderScr.addPreference(ringtonePref);

        // Stored as a numeric string under 'audioRInterval', defaulting to '10', in the same way
        // as the vibrate interval.
        EditTextPreference audioRInterval = new EditTextPreference(this);
        audioRInterval.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        audioRInterval.setTitle(R.string.audio_reminder_interval_title);
        audioRInterval.setSummary(R.string.audio_reminder_interval_summary);
        audioRInterval.setDefaultValue("10");
        audioRInterval.setKey("audioRInterval");
        audioRInterval
                .setDialogTitle(R.string.audio_reminder_interval_dialogTitle);
        audioRInterval
                .setDialogMessage(R.string.audio_reminder_interval_dialogMessage);
        audioReminderScr.addPreference(audioRInterval);

        PreferenceCategory catM = new PreferenceCategory(this);
        catM.setTitle(R.string.misc_cat_title);
        root.addPreference(catM);

        PreferenceScreen prefScrM = getPreferenceManager()
                .createPreferenceScreen(this);
        prefScrM.setTitle(R.string.misc_cat_title);
        catM.addPreference(prefScrM);

        // add Misc preferences
        PreferenceLayout.addMisc(this, prefScrM);

        // The SMS-app check is skipped on the first run, so it does not compete with the backup
        // and tutorial dialogs.
        if (!isFirst) {
            checkAndDisplayGoSMS();
        }

        // toggle for the on/off toast
        CheckBoxPreference toggle = new CheckBoxPreference(this);
        toggle.setKey("onOffToast");
        toggle.setDefaultValue(false);
        toggle.setTitle(R.string.onOffToast_title);
        toggle.setSummary(R.string.onOffToast_summary);

        prefScrM.addPreference(toggle);

        // * ADVANCED *
        PreferenceScreen testingPrefScr = getPreferenceManager()
                .createPreferenceScreen(this);
        testingPrefScr.setTitle(R.string.advance_cat_title);
        catM.addPreference(testingPrefScr);

        // Turning this on also enables the log viewer below, through the 'logMA' branch of the
        // listener.
        CheckBoxPreference logNotif = new CheckBoxPreference(this);
        logNotif.setKey("logMA");
        logNotif.setDefaultValue(false);
        logNotif.setTitle(R.string.log_ma_title);
        logNotif.setSummary(R.string.log_ma_summary);

        testingPrefScr.addPreference(logNotif);

        logDialog = getPreferenceManager().createPreferenceScreen(this);
        logDialog.setTitle(R.string.log_ma_dialog_title);
        logDialog
                .setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(android.preference.Preference preference) {
                        // A null result from readEntries is replaced by a single empty-list row,
                        // so the dialog always has something to show.
                        ArrayList<String> history = LogReadWrite.readEntries();

                        if (history == null) {
                            history = new ArrayList<String>();
                            history.add(getString(R.string.empty_list));
                        }
                        ListView lv = new ListView(Preference.this);

                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                                Preference.this,
                                R.layout.monitored_apps_history_item, history);
                        lv.setAdapter(arrayAdapter);
                        // The list is display only: its items neither take focus nor react to
                        // clicks.
                        lv.setItemsCanFocus(false);
                        lv.setClickable(false);

                        new AlertDialog.Builder(Preference.this)
                                .setView(lv)
                                .setTitle(
                                        getString(R.string.log_ma_dialog2_title))
                                .show();
                        return false;
                    }
                });
        testingPrefScr.addPreference(logDialog);

        // The log viewer starts enabled only while logging is on; the listener keeps it in step
        // afterwards.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "logMA", false)) {
            logDialog.setEnabled(false);
        }

        PreferenceScreen resAllDefPref = getPreferenceManager()
                .createPreferenceScreen(this);
        resAllDefPref.setTitle(R.string.restore_defaults);
        resAllDefPref.setSummary(R.string.restore_default_all_summary);

        resAllDefPref
                .setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(android.preference.Preference preference) {
                        // Clearing the whole default preference file also removes 'firstTime',
                        // 'prefStartCount' and 'donateD'. The next onStart therefore behaves as a
                        // first run, with the donation counter starting from zero. The widgets
                        // already on screen are not rebuilt by this handler.
                        SharedPreferences.Editor sharedPrefEditor = PreferenceManager
                                .getDefaultSharedPreferences(Preference.this)
                                .edit();
                        sharedPrefEditor.clear();
                        sharedPrefEditor.commit();
                        Toast.makeText(Preference.this, R.string.reset_all_done,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
        testingPrefScr.addPreference(resAllDefPref);

        // Language
        PreferenceLayout.addLanguage(this, catM);

        // backup/restore
        PreferenceLayout.addBackupRestore(this, catM);

        // Help
        PreferenceScreen pref = getPreferenceManager()
                .createPreferenceScreen(this);

        // Setting an intent on the screen makes a click open the help page through ACTION_VIEW.
        Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://www.noled-app.example/noled"));

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pref.setIntent(intent);
        pref.setTitle(R.string.help_title);
        pref.setSummary(R.string.help_summary);
        catM.addPreference(pref);

        // tutorial
        PreferenceScreen tutorialPref = getPreferenceManager()
                .createPreferenceScreen(this);
        tutorialPref.setTitle(R.string.tutorial);

        // Reopens the tutorial on demand; displayTutorial writes 'firstTime' as false again each
        // time.
        tutorialPref.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(android.preference.Preference pref) {
                displayTutorial();
                return false;
            }
        });

        catM.addPreference(tutorialPref);

        // Donate
        PreferenceScreen donatePref = getPreferenceManager()
                .createPreferenceScreen(this);

        Intent donateIntent = new Intent(this, DonateActivity.class);
        donateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        donatePref.setIntent(donateIntent);
        donatePref.setTitle(R.string.donate_title);
        donatePref.setSummary(R.string.donate_summary);
        catM.addPreference(donatePref);

        // About
        String version = "unknown";
        // If the package lookup fails, the summary shows 'unknown' as the version.
        try {
            PackageInfo pi = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        PreferenceScreen tPreference = getPreferenceManager()
                .createPreferenceScreen(this);
        tPreference.setTitle(R.string.about_title);
        tPreference.setSummary(getString(R.string.about_summary) + " "
                + version);
        // Clicking the About entry opens the translators dialog rather than another screen.
        tPreference
                .setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(android.preference.Preference pref) {
                        displayTranslatorsList();
                        return false;
                    }
                });
        catM.addPreference(tPreference);

        return root;
    }

    /**
     * Restore ALL defaults
     */
    protected void restoreDefaults() {

        // Writes the default colors for the fixed keys and for each account's email color key,
        // then commits them once. No other settings are touched.
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);

        AccountManager manager = AccountManager.get(this);
        Account[] accountsA = manager.getAccountsByType("com.google");

        // restore color defaults, all with alpha 255
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("smsColor", Color.rgb(0, 180, 0));
        editor.putInt("missedColor", Color.rgb(255, 0, 129));
        editor.putInt("gtalkColor", Color.YELLOW);
        editor.putInt("otherColor", Color.RED);
        editor.putInt("vmailColor", Color.RED);
        editor.putInt("displayedTimeColor", Color.DKGRAY);
        editor.putInt("chargingColor", Color.YELLOW);

        for (int i = 0; i < accountsA.length; i++) {
            // Account keys are 'emailColor|' plus the account name, and k9 keys are
            // 'emailColork9|k9|' plus the stored name. Both contain 'emailColor', which is the
            // substring the listener matches to redraw slots 7 and up.
            editor.putInt("emailColor|" + accountsA[i].name, Color.MAGENTA);
        }
        for (int i = 0; i < k9Accounts.length; i++) {
            editor.putInt("emailColork9|k9|" + k9Accounts[i], Color.BLUE);
            MainService.print("restoring color of " + i);
        }

        editor.commit();
    }

    private void checkAndEnableHapticFeedback() {
        // A missing setting reads as 1, so the prompt appears only when haptic feedback is stored
        // as something other than 1. Yes writes 1 back to the system setting, and No leaves it
        // unchanged.
        int isEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        if (isEnabled != 1) { // not enabled
            new AlertDialog.Builder(this)
                    .setMessage(R.string.vibrate_haptic_not_enabled)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Settings.System.putInt(
                                            Preference.this
                                                    .getContentResolver(),
                                            Settings.System.HAPTIC_FEEDBACK_ENABLED,
                                            1);
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
        }
    }

    @Override
    protected void onResume() {
        // The listener is registered here and removed in onPause, so changes written while this
        // screen is paused do not reach it.
        preference = this;
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        // The theme list is refreshed on return only once PreferenceLayout has built its theme
        // screen.
        if (PreferenceLayout.themeScreen != null) {
            PreferenceLayout.refreshThemesList(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        // special case.
        if (root == null) {
            // Events that arrive before createHierarchy finishes, or after onDestroy, are ignored,
            // since the preferences used below belong to the built hierarchy.
            return;
        }

        // Each fixed color key redraws its own slot: sms 0, missed 1, gtalk 2, vmail 3, other 4,
        // displayed time 5, charging 6.
        if (key.equals("smsColor")) {
            colorDialogs[0].invalidate();
        }
        if (key.equals("missedColor")) {
            colorDialogs[1].invalidate();
        }
        if (key.equals("gtalkColor")) {
            colorDialogs[2].invalidate();
        }
        if (key.equals("otherColor")) {
            MainService.print("did other change??");
            colorDialogs[4].invalidate();
        }
        if (key.equals("vmailColor")) {
            colorDialogs[3].invalidate();
        }
        if (key.equals("displayedTimeColor")) {
            colorDialogs[5].invalidate();
        }
        if (key.equals("chargingColor")) {
            colorDialogs[6].invalidate();
        }
        // Any key containing 'emailColor' redraws every slot from 7 to the end, because the key is
        // not mapped to one slot.
        if (key.indexOf("emailColor") != -1) {
            MainService.print("email color is changing: " + key);
            for (int i = 7; i < colorDialogs.length; i++) {
                MainService.print("invalidating?? i=" + i);
                colorDialogs[i].invalidate();
            }
        }

        if (key.equals("gtalkEnable")) {
            MainService.print("gtalk toggle is switched");
            if (MainService.mainService != null) {
                // Off unregisters the observer. On registers it only when MainService reports it
                // is not already registered, which avoids a second registration. Nothing happens
                // while the service is not running.
                if (!sharedPreferences.getBoolean("gtalkEnable", true)) {
                    MainService.mainService.unregisterGtalkContentObserver();
                } else {
                    if (!MainService.mainService.isGtalkObserverEnabled()) {
                        MainService.mainService
                                .registerGtalkContentObserver();
                    }
                }
            }
        }

        if (key.equals("sleepEnable")) {
            // Both time pickers follow the switch together; they are never enabled on their own.
            if (!sharedPreferences.getBoolean("sleepEnable", false)) {
                startTime.setEnabled(false);
                sleepTime.setEnabled(false);
            } else {
                startTime.setEnabled(true);
                sleepTime.setEnabled(true);
            }
        }

        if (key.equals("startTime")) {
            MainService.print("start time changed: "
                    + sharedPreferences.getString(key, "error"));
            // Rebuilds the summary from the new value so the shown time matches the stored one,
            // using the same formatting as createPreferenceHierarchy.
            Date date = new Date(0, 0, 0,
                    TimePickerPreference.getHour(sharedPreferences.getString("startTime", "0:0")),
                    TimePickerPreference.getMinute(sharedPreferences.getString("startTime", "0:0")));
            String time = DateFormat.getTimeFormat(this).format(date);

            startTime.setSummary(getString(R.string.timeoutOnTime_summary) + " "
                    + time);
        }

        if (key.equals("sleepTime")) {
            MainService.print("sleep time changed: "
                    + sharedPreferences.getString(key, "error"));
            // Same summary rebuild as for startTime, applied to the sleep time.
            Date date = new Date(0, 0, 0,
                    TimePickerPreference.getHour(sharedPreferences.getString("sleepTime", "0:0")),
                    TimePickerPreference.getMinute(sharedPreferences.getString("sleepTime", "0:0")));
            String time = DateFormat.getTimeFormat(this).format(date);
            sleepTime.setSummary(getString(R.string.timeoutOffTime_summary)
                    + " " + time);

        }
        if (key.equals("blink")) {

            // The default true matters only if the key is missing. Turning blink on disables and
            // unchecks proximity; turning it off re-enables proximity without checking it.
            if (sharedPreferences.getBoolean("blink", true)) {
                proximity.setEnabled(false);
                proximity.setChecked(false);
            } else {
                proximity.setEnabled(true);
            }
        }
        if (key.equals("locale")) {
            // Parsed the same way as in onCreate, while 'def' brings back defLocale. In both cases
            // the whole hierarchy is rebuilt so every title reloads in the new language.
            String locale = sharedPreferences.getString("locale", "def");
            if (!locale.equals("def")) {
                Locale mylocale;
                if (locale.length() > 3) {
                    mylocale = new Locale(locale.substring(0, 2),
                            locale.substring(3));
                } else {
                    mylocale = new Locale(locale);
                }
                Configuration conf = new Configuration();
                conf.locale = mylocale;
                getBaseContext().getResources().updateConfiguration(conf,
                        getBaseContext().getResources().getDisplayMetrics());
                setPreferenceScreen(createPreferenceHierarchy());
            } else {
                Configuration conf = new Configuration();
                conf.locale = defLocale;
                getBaseContext().getResources().updateConfiguration(conf,
                        getBaseContext().getResources().getDisplayMetrics());
                setPreferenceScreen(createPreferenceHierarchy());
            }
        }
        if (key.equals("vibrate")) {
            // Enabling vibration checks the system haptic-feedback setting and may prompt the user
            // to turn it on.
            if (sharedPreferences.getBoolean("vibrate", false) == true) {
                checkAndEnableHapticFeedback();
            }
        }
        if (key.equals("vibrateType")) {
            // The stored durations are turned into a pattern with a leading zero delay. For
            // example, '300 100 1000' has 3 tokens, so the array has length 4 and becomes [0, 300,
            // 100, 1000]: vibrate 300 ms at once, pause 100 ms, then vibrate 1000 ms.
            StringTokenizer st = new StringTokenizer(
                    sharedPreferences.getString("vibrateType", "1000"));
            long[] values = new long[st.countTokens() + 1];
            int i = 0;
            values[i++] = 0;
            while (st.hasMoreTokens()) {
                values[i++] = Long.parseLong(st.nextToken());
            }

            Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once, as a preview of the chosen type.
            mVibrator.vibrate(values, -1);
        }
        if (key.equals("monitoredApps")) {
            if (MainService.mainService != null) {
                // A running service reloads its monitored-app list at once; otherwise nothing is
                // done here.
                MainService.mainService.populateMonitoredApps();
            }
        }

        if (key.equals("permTime")) {
            // The static flag in MainService is updated directly. Enabling it also forces
            // 'displaytimeEnable' on; that commit fires this listener again for the other key.
            MainService.isPermTime = sharedPreferences.getBoolean("permTime",
                    false);
            if (MainService.isPermTime) {
                sharedPreferences.edit()
                        .putBoolean("displaytimeEnable", true).commit();
            }
        }

        if (key.equals("chargingEnable")) {
            boolean enabled = sharedPreferences.getBoolean("chargingEnable",
                    false);

            if (!enabled) {

                // Turning charging off disables the receiver, unregisters it from a running
                // service, and clears both the 100% checkbox and MainService.is100Charging.
                // Turning charging on does nothing here.
                ChargingReceiver.setEnable(false);

                if (MainService.mainService != null) {
                    MainService.mainService.unregisterChargingReceiver();
                }

                charge100Pref.setChecked(false);
                MainService.is100Charging = false;
            }
        }
        if (key.equals("useNotifIcon")) {
            if (MainService.mainService != null) {
                // Shows or hides the service's foreground notification icon to match the stored
                // flag, but only while the service runs.
                MainService.mainService.setForegroundIcon(
                        sharedPreferences.getBoolean("useNotifIcon", false));
            }
        }

        if (key.equals("logMA")) {
            // Keeps the log viewer usable only while logging is on.
            logDialog.setEnabled(sharedPreferences.getBoolean(key, false));
        }

        if (key.equals("delayAll")) {
            if (MainService.mainService != null) {
                // The delay is handed over as the stored string, defaulting to '0'.
                MainService.mainService.setDelayAll(
                        sharedPreferences.getString("delayAll", "0"));
            }
        }

        if (key.equals("unlockWithDTap")) {
            // Enabling double-tap unlock clears disableTouch; disabling it changes nothing.
            if (sharedPreferences.getBoolean("unlockWithDTap", false) == true) {
                disableTouch.setChecked(false);
            }
        }

        if (key.equals("launchApps")) {
            // Launching apps requires unlockWithHome and excludes disableTouch, and turning
            // unlockWithHome off clears launchApps. Each setChecked re-enters this method, but the
            // re-entered branches make no further changes, so the chain stops after one step.
            if (sharedPreferences.getBoolean("launchApps", false) == true) {
                unlockWithHome.setChecked(true);
                disableTouch.setChecked(false);
            }
        }

        if (key.equals("unlockWithHome")) {
            if (sharedPreferences.getBoolean("unlockWithHome", false) == false) {
                launchApps.setChecked(false);
            }
        }

        if (key.equals("theme")) {
            // "com.raltanor.notify.get_more" is a sentinel list entry, not a real theme. Picking it
            // restores the previous theme and opens the themes page instead.
            if (sharedPreferences.getString("theme", "0").equals("com.raltanor.notify.get_more")) {
                // keep the prior theme and open the themes page in the browser
                sharedPreferences.edit().putString("theme", PreferenceLayout.priorTheme).commit();
                // priorTheme holds the last real theme. Writing it back fires this listener again
                // with that value, which takes the else branch and stores the same theme. The list
                // widget is reset too, so it does not keep showing the sentinel entry.
                PreferenceLayout.themesList.setValue(PreferenceLayout.priorTheme);
                Intent browserIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.noled-app.example/noled/themes.php"));
                // When no browser can handle the page, the exception is caught and a toast tells
                // the user instead.
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(preference,
                            R.string.no_browser_installed,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                // Remembers every real selection so that picking the sentinel can revert to it.
                PreferenceLayout.priorTheme = sharedPreferences.getString("theme", "0");
            }

        }

    }

    @Override
    protected void onStop() {

        // start service to schedule the alarm for sleep/start times
        Intent alarmService = new Intent(this, AlarmScheduleHelper.class);
        // Each time the screen stops, AlarmScheduleHelper is started so the scheduled alarms
        // follow the latest sleep and start times.
        startService(alarmService);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing root makes later change events return early, and clearing preference drops the
        // static handle to this activity.
        root = null;
        preference = null;
    }

    // make the activity disappear (the other option is the home button)
    public void killSelf() {
        this.finish();
    }

    public void setOnOffToggle(boolean checked) {
        // onOff is null until the hierarchy is built, so earlier calls are ignored. The box has no
        // key, so this changes only what is displayed.
        if (onOff != null) {
            onOff.setChecked(checked);
        }

    }

}
