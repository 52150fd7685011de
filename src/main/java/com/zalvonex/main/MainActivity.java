/*
 * Runs the app's main-screen startup. onCreate fills the shared application object with device,
 * install and visit data and loads the bundled JSON config; onPostCreate then starts
 * RemoteConfigTask, which fetches a remote config from a primary or backup host and, back on the
 * UI thread, calls runLaunchChecks. runLaunchChecks sets GDPR and analytics state from settings,
 * may show one launch prompt and ends by rescheduling local notifications. Prompt pacing depends
 * on per-action launch counters and timestamps that trackLaunchCount keeps in shared preferences.
 * onResume repeats the fetch-and-check cycle through reconfigure, and onBackPressed reschedules
 * notifications and may show bonus apps before leaving.
 */
package com.zalvonex.main;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.gallery.net.AdManager;
import app.gallery.net.BuyDoneListener;
import app.gallery.net.BuyDoneYesListener;
import app.gallery.net.BuyReminderListener;
import app.gallery.net.UpdateAppNoListener;
import app.gallery.net.UpdateAppYesListener;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BaseActivity {
    /**
     * Base name used both for the bundled asset (configName + ".js") and for the path on the
     * remote config hosts; onCreate also copies it into application.configName.
     */
    public String configName;
    /**
     * The three ad unit ids are copied into the application in onCreate, and they hold whatever
     * value the fields have at that point.
     */
    public String bannerAdId;
    public String interstitialAdId;
    public String nativeAdId;
    /**
     * Time in seconds of the last run in which a config was held after a fetch; onResume compares
     * it with the current time to throttle refetches. It starts at 0, so only the session-age
     * check delays the first refetch.
     */
    public int lastRemoteFetchTime;
    /**
     * Seconds timestamp taken in onCreate; onResume skips refetching for the first five seconds so
     * that it does not run alongside the fetch started in onPostCreate.
     */
    public int sessionStartTime;
    /**
     * Intent that started the activity, kept so runLaunchChecks can see whether a local
     * notification caused the launch.
     */
    public Intent launchIntent;

    //////////////
// NOTIFICATIONS
//////////////
    public void cancelScheduledNotifications() {
        // Cancels every posted notification first, then cancels pending alarms by rebuilding
        // matching PendingIntents for AlarmNotificationReceiver under request codes 0 to 100
        // inclusive, which is 101 codes in total.
        final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        try {
            final NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);
            mgr.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each PendingIntent matches an alarm only when both the request code and the intent's
        // component are the same, so the loop tries every code in turn; a failure while building a
        // PendingIntent ends the loop early.
        for (int i = 0; i <= 100; i++) {
            try {
                final Intent alarmIntent = new Intent(getApplicationContext(),
                        AlarmNotificationReceiver.class);
                final PendingIntent pendingIntent = PendingIntent
                        .getBroadcast(getApplicationContext(),
                                i, alarmIntent,
                                PendingIntent.FLAG_IMMUTABLE);

                try {
                    am.cancel(pendingIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }
    /**
     * Builds one JSON payload for each configured slot NOTIFY.0 to NOTIFY.9 and returns them as an
     * array; the caller stores this array in prefs and hands it on to scheduling.
     */
    public JSONArray createNotificationPayloads(final String className) {
        final JSONArray list = new JSONArray();
        String message = null;
        String title = null;
        String ticker = null;

        title = application.getSetting("NOTIFY.Action");
        ticker = application.getSetting("NOTIFY.Ticker");
        // NOTIFY.DaysSeconds is the number of seconds in one "day" unit, and a missing or zero
        // value falls back to 86400, one real day.
        int interval = application.getIntSetting("NOTIFY.DaysSeconds");
        if (interval == 0)
            interval = 86400;

        try {
            for (int i = 0; i < 10; i++) {
                message = application.getSetting("NOTIFY." + i + ".Body");
                int targetNotificationDaysFromNow = application.getIntSetting("NOTIFY." + i + ".Days");

                // The first slot that lacks a body or has zero days ends the scan, so later slots
                // are ignored even when they are set.
                if ( message != null && targetNotificationDaysFromNow != 0) {


                    // A slot more than 21 units away is skipped, but the scan still goes on to the
                    // next slot.
                    if (targetNotificationDaysFromNow <= 21) {
                        // For example, with days 3 and the default interval: 3 * 1000 * 86400 =
                        // 259,200,000 ms, so the alarm fires three days from now. The product is
                        // worked out in int and only then added to the long clock value.
                        long triggerTime = System.currentTimeMillis() + (targetNotificationDaysFromNow * 1000 * interval);
                        JSONObject payload = new JSONObject();
                        payload.put("notification_message",message);
                        // A null title or ticker is simply absent from the payload, because
                        // org.json's put with a null value removes the key; the ticker gets an
                        // explicit check as well.
                        payload.put("notification_title",title);
                        if (ticker != null)
                            payload.put("notification_ticker",ticker);
                        payload.put("notification_activity_class_name",className);
                        payload.put("notification_target_alarm_millis",triggerTime);
                        payload.put("notification_channel_id", getPackageName());
                        list.put(payload);
                    }
                } else
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public final void initLruCache() {
        // Access-ordered LinkedHashMap (third argument true), so each get moves an entry to the
        // end and removeEldestEntry drops the least recently used one. The initial capacity of 21
        // fits the 20-entry limit.
        application.bitmapCache = new LinkedHashMap<String, String>(20 + 1, 0.75f, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                // Eviction begins once a put makes the size reach 21, so at most 20 entries are
                // kept.
                return size() > 20 ? true : false;
            }
        };
        // The field is replaced by the synchronized view, so all later users of bitmapCache go
        // through the wrapper.
        application.bitmapCache = Collections.synchronizedMap(application.bitmapCache);
    }


    //////////////
// ON LAUNCH
//////////////
    public void runLaunchChecks() {
        // Runs after each remote config fetch, from RemoteConfigTask.onPostExecute. It uses the
        // settings now loaded, and the country fields that onCreate fills, to decide the state for
        // this run.
        int localAdsUseInterval;
        String ccRegExp = "";

        localAdsUseInterval = application.getIntSetting("PUB.LocalAdsUseInterval");
        application.localAdLastTime = application.prefs.getInt("LocalAdLastTime", 0);
        // A stored local-ad time of 0, or one in the future, is reset to half an interval in the
        // past. For example, with an interval of 600, the time becomes now - 300, so a local ad is
        // due 300 seconds sooner than after a full wait.
        if ((application.localAdLastTime == 0) || (application.localAdLastTime > application.currentTimeSeconds()))  {
            application.localAdLastTime = application.currentTimeSeconds() - (localAdsUseInterval/2);
            application.prefsEditor.putInt("LocalAdLastTime", application.localAdLastTime);
        }

        // Default list of country codes used when the config gives none
        String defaultGdprCountries = 		",AD,AI,AT,AW,AX,BE,BG,BL,BM," +
                "CW,CY,CZ,DE,DK,EE,ES,FI,FK,FR,GB,GF,GG,GI,GL,GP,GR,GS,HR,HU,IE,IO,IT," +
                "JE,KY,LI,LT,LU,LV,MC,ME,MF,MQ,MS,MT,NC,NL,PF,PL,PM,PN,PT,RE,RO,SE,SH," +
                "SI,SK,SM,SX,TC,TF,VA,VG,WF,YT,";
        application.gdprCountries = application.getSetting("ML.GDPR.CC");

        if (application.gdprCountries == null) {
            application.gdprCountries = defaultGdprCountries;
        }

        // Codes in the list are comma-delimited and the default list starts and ends with a comma,
        // so ".*,XX,.*" matches only a whole code. localeCountry is stored in lowercase by
        // onCreate, so it is upper-cased here; the placeholder "null" becomes "NULL", which
        // matches no entry.
        ccRegExp = ".*," + application.localeCountry.toUpperCase() + ",.*";

        if ((application.localeCountry == null) || (application.gdprCountries.matches(ccRegExp) == false)) {
            application.inGdprCountry = false;
        } else {
            application.inGdprCountry = true;
        }


        boolean sendEvents = false;
        // Event logging is on when either AN.MY or AN.SK equals 1.
        if ((application.getIntSetting("AN.MY") == 1) || (application.getIntSetting("AN.SK") == 1))
            sendEvents = true;
        application.loggingEnabled = sendEvents;

        if (application.getIntSetting("AN") == 1) {
            application.logAction("app_start");
            // Firebase collection starts only when AN.FIRE is nonzero and the user is not in a
            // listed country; "my_first_return" is logged only when getPositiveAge reports more
            // than 86400.
            if ((application.getIntSetting("AN.FIRE") != 0) && (application.inGdprCountry == false)) {
                application.firebaseAnalytics = FirebaseAnalytics.getInstance(application);
                application.firebaseAnalytics.setAnalyticsCollectionEnabled(true);

                if (application.getPositiveAge() > 86400)
                    application.logFirebaseEvent("my_first_return",true);
            }
        }


        // viewedPopupOnLaunch acts as a once-per-run guard: each prompt below runs only while it
        // is false and sets it when shown. At most one of rate, bonus apps, update and buy
        // appears, in that order of priority.
        if ((application.getIntSetting("APR") == 1) && (application.getSetting("APR.Message") != null)) {
            if (application.viewedPopupOnLaunch == false) {
                // Counting happens through trackLaunchCount; the counters are reset on a version
                // change only when APR.UpdateReset is 1.
                if (trackLaunchCount("rate", (application.getIntSetting("APR.UpdateReset") == 1) ? true : false)) {
                    if (application.prefs.getInt("rateDone", 0) <= 0) {
                        if (application.prefs.getInt("rateLaunchCount", 0) > application.getIntSetting("APR.UsesUntilPrompt")) {
                            int promptDays = ((application.prefs.getInt("rateReminder", 0) == 1) ? application
                                    .getIntSetting("APR.TimeBeforeReminding"): application
                                    .getIntSetting("APR.DaysUntilPrompt"));
                            // The prompt is due once promptDays full days have passed since
                            // rateInitTime. For example, with DaysUntilPrompt 3 it appears 259,200
                            // seconds after the counters were started; after "Later..." the
                            // reminder delay is measured from the new rateInitTime.
                            if (application.currentTimeSeconds() >= (promptDays * 86400) + application.prefs.getInt("rateInitTime", 0)) {

                                Integer skipPercent = application.getIntSetting("APR.SkipPercent");
                                if (skipPercent > 0) {
                                    double skipCheck = Math.random() * 100;
                                    // A skipped prompt leaves viewedPopupOnLaunch false, so a
                                    // lower-priority prompt below can still appear in the same
                                    // run.
                                    if (skipCheck < skipPercent) {
                                        application.logAction("ACTION/Rate/SkipPercent");
                                    } else {
                                        application.viewedPopupOnLaunch = true;
                                        showAPRDialog();
                                    }
                                } else {
                                    application.viewedPopupOnLaunch = true;
                                    showAPRDialog();
                                }

                            }
                        }
                    }
                }
            }
        }


        // Shall we enable In App IAPs?
        if (application.getIntSetting("PAYMENTS.InApp") == 1) {
            // The AdManager is built only once per application object; if it reports the upgrade
            // as already bought, all three ad unit ids are cleared.
            if (application.adManager == null) {
                application.adManager = new AdManager(application, this);

                if (application.adManager.isUpgraded() == true) {
                    application.bannerAdUnitId = null;
                    application.interstitialAdUnitId = null;
                    application.appOpenAdUnitId = null;
                }
            }
        }



        if ((application.viewedPopupOnLaunch == false) &&
                (application.getIntSetting("PUB.BonusAppsOnLaunch") == 1)) {
            if (maybeShowBonusApps(true) == true) {
                application.viewedPopupOnLaunch = true;
            }
        }


        // Labeled block, so that a failure to find the package info can leave the whole update
        // check through break updateCheck without showing a dialog.
        updateCheck:
        if ((application.getIntSetting("UPDATE.VersionCode") > 0) && (application.getSetting("UPDATE.Message") != null)) {
            if (application.viewedPopupOnLaunch == false) {
                // versionCode is the installed one, so the prompt appears only while
                // it is below UPDATE.VersionCode.
                if (application.versionCode < application.getIntSetting("UPDATE.VersionCode")) {

                    // The update counters are reset each time the installed versionCode changes,
                    // so both UsesMaxPrompt and the spacing count from the first launch of the new
                    // version.
                    if (trackLaunchCount("update", true)) {
                        if (application.prefs.getInt("updateDone", 0) <= 0) {

                            if (application.prefs.getInt("updateLaunchCount", 0) <= application
                                    .getIntSetting("UPDATE.UsesMaxPrompt")) {
                                int promptEvery = application.getIntSetting("UPDATE.PromptEvery");
                                if (promptEvery == 0) {
                                    promptEvery = 3;
                                }

                                // trackLaunchCount has already counted this launch, so the first
                                // launch has count 1. With promptEvery 3, (count - 1) % 3 == 0
                                // holds on launches 1, 4, 7 and so on, up to UsesMaxPrompt.
                                if (((application.prefs.getInt("updateLaunchCount", 0) - 1) % promptEvery) == 0) {
                                    String updateMessage = application.getSetting("UPDATE.Message")
                                            .replaceAll("%@", "" + application.getSetting("NAME"));
                                    String updateTitle = "Update " + application.getSetting("NAME") + "!";
                                    String updateUrl = application.getSetting("UPDATE.URL");

                                    if (updateUrl == null) {
                                        try {
                                            PackageInfo info = getPackageManager().getPackageInfo(
                                                    getPackageName(), 0);
                                            updateUrl = "market://details?id="
                                                    + info.packageName;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break updateCheck;
                                        }
                                    }

                                    AlertDialog.Builder b = null;
                                    // The flag is set before show, so a failed show still blocks
                                    // the buy prompt for this run.
                                    application.viewedPopupOnLaunch = true;
                                    b = new AlertDialog.Builder(MainActivity.this);
                                    b.setCancelable(true);

                                    b.setTitle(updateTitle);
                                    b.setMessage(updateMessage);
                                    b.setInverseBackgroundForced(true);
                                    b.setPositiveButton("Get it!", new UpdateAppYesListener(MainActivity.this, updateUrl));
                                    b.setNegativeButton("Later...", new UpdateAppNoListener(MainActivity.this));
                                    AlertDialog updateDialog = null;
                                    updateDialog = b.create();
                                    try {
                                        updateDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        if ((application.getIntSetting("APB") == 1) && (application.getSetting("APB.Message") != null) && (application.getSetting("APB.URL") != null)) {
            if (application.viewedPopupOnLaunch == false) {
                // The buy counters are never reset on a version change, because matchVersion is
                // false.
                if (trackLaunchCount("buy", false)) {
                    if (application.prefs.getInt("buyDone", 0) <= 0) {
                        // Pacing works as in the rate prompt: more than APB.UsesUntilPrompt
                        // launches, then promptDays days after buyInitTime, where the reminder
                        // delay is used once buyReminder is 1.
                        int launchCount = application.prefs.getInt("buyLaunchCount", 0);
                        if (launchCount > application.getIntSetting("APB.UsesUntilPrompt")) {
                            int promptDays = ((application.prefs.getInt("buyReminder", 0) == 1) ? application
                                    .getIntSetting("APB.TimeBeforeReminding"): application
                                    .getIntSetting("APB.DaysUntilPrompt"));
                            if (application.currentTimeSeconds() >= (promptDays * 86400) + application.prefs.getInt("buyInitTime", 0)) {
                                String buyName = application.getSetting("APB.Name");
                                if (buyName == null)
                                    buyName = application.getSetting("NAME");
                                String upgradeTitle = "Upgrade to " + buyName + "!";
                                String upgradeBody = application.getSetting("APB.Message");
                                upgradeBody = upgradeBody.replaceAll("%@", "" + buyName);
                                String upgradeUrl = application.getSetting("APB.URL");

                                AlertDialog.Builder b = null;
                                application.viewedPopupOnLaunch = true;
                                b = new AlertDialog.Builder(MainActivity.this);
                                b.setCancelable(true);

                                b.setTitle(upgradeTitle);
                                b.setMessage(upgradeBody);
                                b.setInverseBackgroundForced(true);
                                b.setPositiveButton("Upgrade!", new BuyDoneYesListener(MainActivity.this, upgradeUrl));
                                // Three choices, handled by the listener classes: "Upgrade!" opens
                                // upgradeUrl, "Later..." sets up a reminder and "No" declines.
                                b.setNeutralButton("Later...",	new BuyReminderListener(MainActivity.this));
                                b.setNegativeButton("No", new BuyDoneListener(MainActivity.this));

                                AlertDialog buyDialog = null;
                                buyDialog = b.create();
                                try {
                                    buyDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only intents whose "notification_launch" extra contains "local" are logged as launches
        // from a notification.
        if (launchIntent != null) {
            String trigger = launchIntent.getStringExtra("notification_launch");
            if (trigger != null) {
                if (trigger.contains("local")) {
                    application.logAction("ACTION/NotificationsLaunch/Local");
                }
            }

        }
        // Notifications are rebuilt after each check pass, so changes to the NOTIFY settings in a
        // freshly fetched config take effect.
        scheduleNotifications();
    }

    /**
     * Counts one launch for the given action under the prefs keys action + "LaunchCount",
     * "VersionCode", "InitTime", "Reminder" and "Done", for example "rateLaunchCount". The method
     * returns true only when the stored count changes after the commit.
     */
    public final boolean trackLaunchCount(String action, boolean matchVersion) {
        boolean outcome = false;
        // When matchVersion is true and the stored version differs from the installed one, every
        // counter for the action is reset and InitTime is set to now, which starts pacing again
        // for the new version.
        if (matchVersion == true) {
            if (application.prefs.getInt(action + "VersionCode", 0) != application.versionCode) {
                application.prefsEditor.putInt(action + "VersionCode", application.versionCode);
                application.prefsEditor.putInt(action + "LaunchCount", 0);
                application.prefsEditor.putInt(action + "InitTime", application.currentTimeSeconds());
                application.prefsEditor.putInt(action + "Reminder", 0);
                application.prefsEditor.putInt(action + "Done", 0);
                application.prefsEditor.commit();
            }
        }

        // The read before the increment defaults to -1, while the increment itself reads with a
        // default of 0. On a first launch the count therefore goes from absent (-1) to 1, and the
        // comparison returns true whenever the write landed.
        int previousCount = application.prefs.getInt(action + "LaunchCount", -1);
        application.prefsEditor.putInt(action + "LaunchCount", (application.prefs.getInt(action + "LaunchCount", 0) + 1));
        application.prefsEditor.commit();
        if (previousCount != application.prefs.getInt(action + "LaunchCount", -1)) {
            outcome = true;
        }
        return outcome;
    }

    /**
     * True only when the FEATURE.QuotesNotificationsSchedule flag is 1 and canScheduleQuotes
     * agrees.
     */
    public boolean shouldScheduleQuotesNotifications() {
        boolean outcome = false;
        if (application.getIntSetting("FEATURE.QuotesNotificationsSchedule") == 1) {
            outcome = canScheduleQuotes();
        }

        return outcome;
    }
    public void openQuotesSchedule() {
        application.logAction("ACTION/QuotesScheduleActivityLaunch");
        final Intent myIntent = new Intent(this, QuotesScheduleActivity.class);
        // The activity starts with request code 0 through the outer instance.
        MainActivity.this.startActivityForResult(myIntent, 0);
    }

    /**
     * Replaces the alarm set with one built from the current settings: it cancels everything when
     * scheduling is switched off or notifications are disabled, and otherwise cancels, rebuilds,
     * stores and schedules.
     */
    public void scheduleNotifications() {
        checkNotificationPermission();
        boolean scheduleNotifications = false;
        JSONArray notificationPayloads = null;

        if (shouldScheduleQuotesNotifications() || (application.getIntSetting("NOTIFY") == 1)) {
            scheduleNotifications = true;
        }

        if (scheduleNotifications == false) {
            cancelScheduledNotifications();
            return;
        }

        if (areNotificationsEnabled() == false) {
            cancelScheduledNotifications();
            return;
        }

        // Class.toString adds a "class " prefix: "class com.zalvonex.main.MainActivity".
        String className = getClass().toString();

        // Existing alarms are cancelled before the new ones are built, so a slot removed from the
        // config does not leave its old alarm behind.
        cancelScheduledNotifications();
        notificationPayloads = createNotificationPayloads(className);
        application.prefsEditor.putString("ScheduledNotifications",notificationPayloads.toString());
        application.prefsEditor.commit();

        JSONArray storedNotificationPayloads = notificationPayloads;
        String storedNotificationPayloadsString = null;
        try {
            // The payloads are read back from prefs after the commit and used only when the stored
            // array is non-empty. On a parse error, or an empty stored array, the freshly built
            // array is passed on instead.
            storedNotificationPayloadsString = application.prefs.getString("ScheduledNotifications", "[]");
            JSONTokener tokener = new JSONTokener(storedNotificationPayloadsString);
            JSONArray tmp  = (JSONArray) tokener.nextValue();
            if (tmp.length() > 0) {
                storedNotificationPayloads = tmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        application.scheduleNotifications(storedNotificationPayloads.toString());
    }

    /**
     * Fetches the remote config off the UI thread; onPostExecute then runs on the UI thread, so
     * runLaunchChecks can show dialogs.
     */
    public class RemoteConfigTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... unused) {

            try {
                String version = Build.VERSION.RELEASE;
                String advertisingId = "";

                // Only a release string made of digits and dots is sent; any other value is sent
                // as empty.
                if (version.matches("^[0-9.]+$")) {
                } else {
                    version = "";
                }

                // Ad tracking counts as allowed unless the advertising-id lookup succeeds and
                // reports limit-ad-tracking; a failed lookup leaves it true.
                application.adTrackingAllowed = true;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application.getApplicationContext());
                    advertisingId = adInfo.getId();
                    if(adInfo.isLimitAdTrackingEnabled()) {
                        application.adTrackingAllowed = false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application.getApplicationContext());
                    boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String uuid = application.getUuid();
                // The time parameter is in minutes, from currentTimeSeconds() / 60.
                String time = "" + (application.currentTimeSeconds() / 60);
                String params = application.getVisitParams();
                String aidb = application.adTrackingAllowed ? "1" : "0";

                String lang = "";

                try {
                    lang = Locale.getDefault().getLanguage();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // uuid is reused to hold the query suffix, beginning with ".js?". daycode carries
                // the stored id. display is width x height, since onCreate puts widthPixels in
                // screenWidth and heightPixels in screenHeight.
                uuid = ".js?time=" + time + "&daycode=" + uuid + "&version=" + application.versionCode + "&m="
                        + version + params + "&aidb=" + aidb + "&display="
                        + application.screenWidth + "x" + application.screenHeight + "&screen="
                        + application.screenSize + "&ccs=" + application.simCountry + "&ccn="
                        + application.networkCountry + "&ccl=" + application.localeCountry + "&lang=" + lang;


                // The config hosts are settings, so that a run can point them at another server.
                String configHost = application.prefs.getString("CONFIG.URL", "https://cfg.config-primary.example");
                String configBackupHost = application.prefs.getString("CONFIG.URL2", "https://cfg.config-backup.example");
                // The final URL is host + "/" + configName + ".js?..." with the query built above.
                String urlPath = configHost + "/" + configName + uuid;

                application.logAction("app_remote_fetch");

                // The backup host is tried only when the primary returns null.
                // application.configHost records which host answered.
                JSONObject remoteConfig = application.fetchJson(urlPath, 2, 2);
                if (remoteConfig != null) {
                    application.configHost = configHost;
                } else {
                    application.logAction("WARN/RemoteConfig/FailFetch");
                    if(application.remoteConfig != null) {
                        application.logAction("WARN/RemoteConfig/FailFetch/PriorOK");
                    }
                }

                // Try the backup host when the primary one fails
                if (remoteConfig == null) {
                    urlPath = configBackupHost + "/" + configName + uuid;
                    application.logAction("app_remote_fetch_backup");

                    remoteConfig = application.fetchJson(urlPath, 2, 2);
                    if (remoteConfig != null) {
                        application.configHost = configBackupHost;
                    } else {
                        application.logAction("WARN/RemoteConfig/FailFetchBackup");
                    }
                }

                // The stored config changes only on a successful fetch, so a config from an
                // earlier run stays in use when both hosts fail.
                if(remoteConfig != null ) {
                    application.remoteConfig = remoteConfig;
                }
                // lastRemoteFetchTime moves forward even when only an earlier config exists, which
                // also throttles onResume retries after a failed fetch.
                if (application.remoteConfig != null) {
                    lastRemoteFetchTime = application.currentTimeSeconds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (null);
        }

        @Override
        public void onPostExecute(Void unused) {

            runLaunchChecks();

        }
    }

    /**
     * Starts a new launch cycle in the same process: it clears the LRU cache and the per-run popup
     * and app-open flags and restarts the session clock. The fetch it starts ends in
     * runLaunchChecks, which can show prompts again.
     */
    public void reconfigure() {
        initLruCache();
        application.viewedPopupOnLaunch = false;
        application.firstPopupLogged = false;
        application.interstitialAppOpenRun = false;
        application.startTime = application.currentTimeSeconds();
        new RemoteConfigTask().execute();
        application.logAction("app_reconfig");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launch intent is kept before anything else, because runLaunchChecks reads it later,
        // once the remote fetch has finished.
        launchIntent = getIntent();

        exitAdsEnabled = true;
        sessionStartTime = application.currentTimeSeconds();

        PackageManager packageManager = null;
        int versionCode = 0;

        // versionCode stays 0 if the package lookup fails; the update check then treats any
        // positive UPDATE.VersionCode as newer.
        application.versionCode = 0;
        application.bannerAdUnitId = bannerAdId;
        application.interstitialAdUnitId = interstitialAdId;
        application.appOpenAdUnitId = nativeAdId;
        application.configName = configName;

        try {
            packageManager = getPackageManager();
            versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
            application.versionCode = versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;

            int googlePlayServicesInt = bundle.getInt("com.google.android.gms.version");
            String appId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The id is renewed whenever its stored date is not today's date, so the id sent as
        // daycode changes once per calendar day.
        String uid = application.prefs.getString("UUID", "");
        String uidTimestamp = application.prefs.getString("UUID-Date", "");
        String today = application.getTodayDate();

        // The stored id is renewed once per day
        if ((uidTimestamp != null) && (!uidTimestamp.equals(today))) {
            uid = null;
        }


        if ((uid == null) || (uid.length() <= 0)) {
            // The new id is the first 16 characters of MainApplication.md5Hex over a random UUID,
            // two random numbers, the current time and a fixed suffix.
            uid = MainApplication.md5Hex(UUID.randomUUID().toString() + Math.random() + Math.random()
                    + application.currentTimeSeconds() + "APPS").substring(0, 16);

            try {
                application.prefsEditor.putString("UUID", uid);
                application.prefsEditor.putString("UUID-Date", today);
                application.prefsEditor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        if ((application.prefs != null) && (application.prefsEditor != null)) {
            int now = application.currentTimeSeconds();
            application.installTime = application.prefs.getInt("installTime", 0);

            // A missing install time, or one in the future, is set to now. If the commit throws,
            // the in-memory value is moved back 25 hours instead, so that the app already counts
            // as more than a day old in this run.
            if ((application.installTime == 0) || (application.installTime > now)) {
                application.installTime = now;
                try {
                    application.prefsEditor.putInt("installTime", now);
                    application.prefsEditor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                    application.installTime = now - 25*3600;
                }
            }

            String installDate = application.getInstallDate();
            Date date = null;

            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                date = df.parse(installDate);
            } catch (Exception e) {
                e.printStackTrace();
                application.weekBucket = null;
                date = null;
            }
            if (date != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar numbers Sunday as 1, so adding 1 - DAY_OF_WEEK moves back to the Sunday
                // on or before the install date. For example, a Wednesday (4) moves back 3 days;
                // the result is the week bucket in yyyy-MM-dd form.
                cal.add(Calendar.DAY_OF_WEEK, 1 - cal.get(Calendar.DAY_OF_WEEK));
                date = cal.getTime();
                if (date != null) {
                    application.weekBucket = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                            .format(date);
                }
            }


            installDate = application.getInstallDate();
            if (installDate != null) {
                // Dropping the last three characters turns "yyyy-MM-dd" into "yyyy-MM", which is
                // the month bucket.
                installDate = installDate.substring(0, installDate.length() - 3);
                application.monthBucket = installDate + "";
            } else {
                application.monthBucket = null;
            }
        }

        // Visited days are kept as one comma-delimited string that starts with a comma, so a
        // search for "," + today + "," matches only a whole date.
        String daysVisited = application.prefs.getString("DaysVisited", "");
        if ((daysVisited == null) || (daysVisited.length() == 0))
            daysVisited = ",";

        try {
            int length = daysVisited.length();
            // Only the tail is kept once the string grows past 1000 characters. For example, a
            // length of 1200 gives substring(199, 1200), which is 1001 characters.
            if (length > 1000)
                daysVisited = daysVisited.substring(length - 1000 - 1, length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        today = application.getTodayDate();
        if (!daysVisited.contains("," + today + ","))  {
            daysVisited += today + ",";
            application.prefsEditor.putString("DaysVisited", daysVisited);
            application.prefsEditor.commit();
        }

        String jsonString = "";
        try {
            // The whole asset is read in a single read with a buffer sized by available(). A
            // missing asset falls back to "{}", an empty config.
            InputStream is = getAssets().open(configName + ".js");

            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            jsonString = new String(buffer);

        } catch (IOException e) {
            e.printStackTrace();
            jsonString = "{}";
        }
        jsonString.replace("\n", " ");

        try {
            JSONTokener tokener = new JSONTokener(jsonString);
            // A JSON error leaves localConfig as it was before.
            application.localConfig =  (JSONObject) tokener.nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
        }



        // Per-run state is reset here, before the first fetch, in the same way reconfigure resets
        // it later.
        application.viewedPopupOnLaunch = false;
        application.firstPopupLogged = false;
        application.interstitialAppOpenRun = false;
        application.startTime = application.currentTimeSeconds();
        application.actionLog = "";
        application.actionCount = 0;
        application.totalTimeSpent = 0;
        application.lastTime = application.currentTimeSeconds();

        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            application.screenHeight = dm.heightPixels;
            application.screenWidth = dm.widthPixels;
            // The aspect ratio is height over width; for example, 2340 / 1080 gives about 2.167 on
            // a portrait screen.
            application.aspectRatio = (float)(dm.heightPixels * 1.0 / dm.widthPixels);
            dm = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(dm);
            int x = dm.widthPixels / dm.densityDpi;
            int y = dm.heightPixels / dm.densityDpi;
            double diagonalInches = Math.sqrt(x*x + y*y);

            // screenSize holds the layout size bucket, which the config request sends as "screen";
            // layouts outside the four known buckets give an empty string.
            final int screenSize = getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    application.screenSize = "xlarge";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    application.screenSize = "large";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    application.screenSize = "normal";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    application.screenSize = "small";
                    break;
                default:
                    application.screenSize = "";
                    break;
            }
            // The density is derived by converting 1000 dp and dividing by 1000; for example, 2625
            // px gives 2.625.
            application.density = application.dpToPx(1000) / (float) 1000.0;
            application.fontScale = 1.0f;
            // Text scales up 1.33x on large screens and 1.66x on xlarge screens, and stays at 1.0
            // otherwise.
            if (application.screenSize != null) {
                if (application.screenSize.equals("large")) {
                    application.fontScale = 1.33f;
                }
                else if (application.screenSize.equals("xlarge")) {
                    application.fontScale = 1.66f;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initLruCache();

        // The literal "null" is the placeholder for an unknown country, and the config request
        // sends it as is.
        application.simCountry = "null";
        application.networkCountry = "null";
        application.localeCountry = "null";

        try {
            application.localeCountry = Locale.getDefault().getCountry().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (teleMgr != null) {
                application.simCountry = teleMgr.getSimCountryIso();
                application.networkCountry = teleMgr.getNetworkCountryIso();

                if ((application.simCountry == null) || (application.simCountry.length() == 0)) {
                    application.simCountry = "null";
                }
                if ((application.networkCountry == null) || (application.networkCountry.length() == 0)) {
                    application.networkCountry = "null";
                }
                // Both codes are lower-cased to match localeCountry; runLaunchChecks upper-cases
                // the locale again for the GDPR match.
                application.simCountry = application.simCountry.toLowerCase();
                application.networkCountry = application.networkCountry.toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        // The fetch starts after onCreate has finished, so the screen, country and version fields
        // used in the query are already set.
        new RemoteConfigTask().execute();
    }


    @Override
    public void onResume(){
        // A refetch happens only when the session is more than 5 seconds old and the last fetch is
        // more than 180 seconds old. For example, a return to the app 10 minutes after a fetch
        // calls reconfigure, but a resume 2 seconds after onCreate does not.
        if ((sessionStartTime + 5 < application.currentTimeSeconds()) && ((lastRemoteFetchTime + 3*60) < application.currentTimeSeconds()))
            reconfigure();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Builds and shows the rate dialog. Each choice is recorded in prefs, and runLaunchChecks
     * reads those prefs to decide whether to prompt again.
     */
    public void showAPRDialog() {
        String aprTitle = "Rate " + application.getSetting("NAME") + "!";
        String aprBody = application.getSetting("APR.Message").replaceAll("%@", "" + application.getSetting("NAME"));
        AlertDialog.Builder b = null;
        String aprUrl = application.getSetting("APR.URL");
        // Without APR.URL the store page for this package is used; if the package info cannot be
        // read, no dialog is shown.
        if (aprUrl == null) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                aprUrl = "market://details?id=" + info.packageName;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        final String rateUrl = aprUrl;

        b = new AlertDialog.Builder(MainActivity.this);
        b.setCancelable(true);

        b.setTitle(aprTitle);
        b.setMessage(aprBody);

        b.setInverseBackgroundForced(true);
        b.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int whichButton) {
                application.logAction("ACTION/Rate/Yes");
                // Setting rateDone to 1 stops any further rate prompts until trackLaunchCount
                // resets the counters, which happens only with APR.UpdateReset and a new version.
                application.prefsEditor.putInt("rateDone", 1);
                application.prefsEditor.commit();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(rateUrl));
                startActivity(intent);
            }
        });
        if (application.getIntSetting("APR.Remind") == 1) {
            b.setNeutralButton("Later...",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int whichButton) {
                            application.logAction("ACTION/Rate/Remind");
                            application.prefsEditor.putInt("rateReminder", 1);
                            // Restarting rateInitTime while rateReminder is 1 makes the next
                            // prompt wait APR.TimeBeforeReminding days from this moment.
                            application.prefsEditor.putInt("rateInitTime", application.currentTimeSeconds());
                            application.prefsEditor.commit();

                        }
                    });
        } else {
            // Without a reminder option the prompt is marked done as soon as it is built, so it
            // appears only once whichever way it is closed.
            application.prefsEditor.putInt("rateDone", 1);
            application.prefsEditor.commit();
        }
        b.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int whichButton) {
                application.logAction("ACTION/Rate/No");
                application.prefsEditor.putInt("rateDone", 1);
                application.prefsEditor.commit();
            }
        });

        AlertDialog aprDialog = null;
        aprDialog = b.create();
        try {
            aprDialog.show();
            application.logAction("ACTION/Rate/Show");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        scheduleNotifications();

        // The reset to 0 changes only the in-memory value; prefs still hold the last stored time.
        if (application.localAdLastTime <= application.installTime) {
            application.localAdLastTime = 0;
        }

        // Bonus apps are offered on exit only when no ad is loaded; if they are shown, exit ads
        // are turned off for this back press.
        if (application.isAdLoaded() == false) {
            if (((application.getIntSetting("PUB.AppWallOnExit") == 1) || (application.getIntSetting("PUB.BonusAppsOnExit") == 1)) ) {
                if (maybeShowBonusApps(false) == true) {
                    exitAdsEnabled = false;
                }
            }
        }

        super.onBackPressed();
    }
}
