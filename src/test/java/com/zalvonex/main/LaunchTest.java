/*
 * Robolectric tests of a cold launch through QuotesConfigActivity against run's server. They cover
 * the config fetch and its fallback to the backup URL, the network error when both fail, refetch
 * on resume, and install time, daily id and visit days. They also cover the launch prompts, the
 * action-log upload on pause and a first-return analytics event. State is seeded by committing
 * prefs before buildActivity, since launch reads it. checks() reruns runLaunchChecks as a fresh
 * fetch would and returns the prompts left showing, while prompts(), text(), click() and started()
 * turn dialogs and recorded intents into the lists and strings the assertions compare.
 */
package com.zalvonex.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.gallery.net.LoadingDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.collection.QuotesConfigActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.AppRun;

/** Launch, launch prompts, the action log and stats upload, through the Quotes launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    AppRun run;
    MainApplication app;
    SharedPreferences prefs;
    /**
     * Wall-clock seconds when the test object is made; app times are compared to it with a 60 s
     * tolerance.
     */
    int now = (int) (System.currentTimeMillis() / 1000);

    @Before
    public void start() throws Exception {
        run = new AppRun();
        // The Robolectric application object is the app's MainApplication, so the cast holds.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void stop() {
        run.server.stop();
    }

    ActivityController<QuotesConfigActivity> launch() throws Exception {
        // The controller is returned so tests can pause and resume the same activity.
        ActivityController<QuotesConfigActivity> c = Robolectric.buildActivity(QuotesConfigActivity.class).setup();
        QuotesActivity a = c.get();
        assertTrue(AppRun.waitFor(() -> AppRun.firstPageShown(a), 20000));
        return c;
    }

    List<String> configFetches() {
        // Copies the request list before streaming it, since the server thread may still append to
        // it.
        return new ArrayList<>(run.server.requests).stream().filter(r -> r.contains("quotes-android.js?")).collect(Collectors.toList());
    }

    /** Runs the launch checks again as a new fetch would (no interstitials in between). */
    List<AlertDialog> checks(MainActivity a) throws Exception {
        // Popups are off and the launch-popup flag is cleared, so each call behaves as a new run
        // picking one prompt.
        app.remoteConfig.put("ML.Popup", 0);
        app.viewedPopupOnLaunch = false;
        a.runLaunchChecks();
        // Dialogs and their button handlers post to the main looper; idling lets them appear
        // before prompts() looks.
        shadowOf(Looper.getMainLooper()).idle();
        return prompts();
    }

    /** The open prompt dialogs (not the loading or error screen). */
    static List<AlertDialog> prompts() {
        List<AlertDialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof LoadingDialog) && d.isShowing()) out.add((AlertDialog) d);
        return out;
    }

    static String text(AlertDialog d) {
        // The list's toString gives the "[title, message, buttons]" form the tests compare.
        return AppRun.texts(d.getWindow().getDecorView()).toString();
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> started(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
            out.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString());
        return out;
    }

    @Test
    public void launchLoadsConfigFromBackupHostWhenConfigHostFails() throws Exception {
        // The primary config URL points at a path the server does not serve.
        prefs.edit().putString("CONFIG.URL", run.server.url() + "/down").commit();
        QuotesActivity a = launch().get();
        List<String> fetches = configFetches();
        // Of three config requests, the second hits the failing path and the third the backup URL.
        assertEquals(3, fetches.size());
        assertTrue(fetches.get(1).startsWith("/down/quotes-android.js?time="));
        String uuid = prefs.getString("UUID", ""), fetch = fetches.get(2);
        // A 16-character id is made on first launch and sent as daycode, along with version=1,
        // new=1 and ccl=us.
        assertEquals(16, uuid.length());
        assertTrue(fetch, fetch.startsWith("/quotes-android.js?time=") && fetch.contains("&daycode=" + uuid + "&version=1&")
                && fetch.contains("&new=1&") && fetch.contains("&ccl=us"));
        // The backup host becomes the config host. NAME comes from the fetched config as "Daily
        // Quotes", unlike the local "Quotes" seen when no fetch is awaited.
        assertEquals(run.server.url(), app.configHost);
        assertEquals("Daily Quotes", app.getSetting("NAME"));
        // DaysVisited holds comma-wrapped dates, and a first launch records today.
        assertEquals("," + app.getTodayDate() + ",", prefs.getString("DaysVisited", ""));
        assertTrue(Math.abs(prefs.getInt("installTime", 0) - now) < 60);
        assertFalse(AppRun.screen(a).contains("Network Error"));
    }

    @Test
    public void bothConfigHostsFailingShowsNetworkError() throws Exception {
        // With both URLs failing, four config requests are expected before the error screen, and
        // remoteConfig stays null.
        prefs.edit().putString("CONFIG.URL", run.server.url() + "/down").putString("CONFIG.URL2", run.server.url() + "/down2").commit();
        QuotesActivity a = Robolectric.buildActivity(QuotesConfigActivity.class).setup().get();
        assertTrue(AppRun.waitFor(() -> a.errorScreen.isShowing(), 20000));
        assertTrue(AppRun.screen(a), AppRun.screen(a).contains("Network Error:\nTrouble connecting,\nplease launch\nthe app again."));
        assertFalse(a.loadingScreen.isShowing());
        assertNull(app.remoteConfig);
        assertEquals(4, configFetches().size());
    }

    @Test
    public void resumeRefetchesConfigOnlyAfterThreeMinutes() throws Exception {
        ActivityController<QuotesConfigActivity> c = launch();
        QuotesActivity a = c.get();
        // A last fetch 175 s ago is under three minutes, so the first resume neither refetches nor
        // touches startTime, whose 0 shows that.
        a.sessionStartTime -= 600;
        a.lastRemoteFetchTime = app.currentTimeSeconds() - 175;
        app.startTime = 0;
        c.pause().resume();
        assertEquals(0, app.startTime);
        // Six more seconds puts it at 181 s, so the next resume refetches, this time flagged as a
        // returning visit with new=0&new-return=1.
        a.lastRemoteFetchTime -= 6;
        c.pause().resume();
        assertTrue(AppRun.waitFor(() -> a.lastRemoteFetchTime > now - 60 && configFetches().size() > 1, 10000));
        assertEquals(2, configFetches().size());
        assertTrue(configFetches().get(1), configFetches().get(1).contains("&new=0&new-return=1"));
    }

    @Test
    public void launchKeepsInstallTimeRenewsIdDailyAndRecordsVisitDays() throws Exception {
        // With an install 5000 s back and an id dated long ago, the launch keeps the install time,
        // makes a new id dated today and appends today after yesterday.
        String yesterday = app.formatDate(now - 86400);
        prefs.edit().putInt("installTime", now - 5000).putString("UUID", "0123456789abcdef").putString("UUID-Date", "2000-01-01")
                .putString("DaysVisited", "," + yesterday + ",").commit();
        // Only create() runs, so no fetch is awaited and NAME comes from the local config.
        Robolectric.buildActivity(QuotesConfigActivity.class).create();
        assertEquals(now - 5000, app.installTime);
        String uuid = app.getUuid();
        assertTrue(uuid, uuid.length() == 16 && !uuid.equals("0123456789abcdef"));
        assertEquals(app.getTodayDate(), prefs.getString("UUID-Date", ""));
        String days = "," + yesterday + "," + app.getTodayDate() + ",";
        assertEquals(days, prefs.getString("DaysVisited", ""));
        assertEquals("Quotes", app.getSetting("NAME"));

        // An install time in the future is reset to now; the same-day id is kept and today is not
        // added twice.
        prefs.edit().putInt("installTime", now + 9999).commit();
        Robolectric.buildActivity(QuotesConfigActivity.class).create();
        assertTrue(app.installTime >= now && app.installTime < now + 60);
        assertEquals(uuid, app.getUuid());
        assertEquals(days, prefs.getString("DaysVisited", ""));
    }

    @Test
    public void launchShowsRateDialogWhenDue() throws Exception {
        // Rate state is for version 1 with two launches already counted, so this launch makes the
        // rate dialog due.
        prefs.edit().putInt("rateVersionCode", 1).putInt("rateLaunchCount", 2).commit();
        QuotesActivity a = launch().get();
        List<AlertDialog> prompts = prompts();
        assertEquals(1, prompts.size());
        assertEquals("[Rate Daily Quotes!, If you enjoy Daily Quotes, please rate it. Thanks!, Later..., No, Yes!]", text(prompts.get(0)));
        // "Yes!" sets rateDone and opens the app's store page.
        click(prompts.get(0), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("rateDone", 0));
        assertTrue(started(a).contains("android.intent.action.VIEW market://details?id=com.zalvonex.quotes"));
    }

    @Test
    public void rateCountsLaunchesRemindsLaterAndResetsOnNewVersion() throws Exception {
        QuotesActivity a = launch().get();
        app.remoteConfig.put("APB", 0);
        // The first check after launch shows nothing and the next one shows the rate dialog, as
        // launches count up.
        assertEquals(0, checks(a).size());
        List<AlertDialog> prompts = checks(a);
        assertEquals(1, prompts.size());
        // "Later..." is the neutral button; it sets rateReminder, and the dialog stays away until
        // rateInitTime is two days back.
        click(prompts.get(0), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, prefs.getInt("rateReminder", 0));
        assertEquals(0, checks(a).size());
        prefs.edit().putInt("rateInitTime", now - 2 * 86400).commit();
        prompts = checks(a);
        assertEquals(1, prompts.size());
        // "No" sets rateDone, after which no rate dialog comes.
        click(prompts.get(0), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, prefs.getInt("rateDone", 0));
        assertEquals(0, checks(a).size());
        // A stored version other than the current one resets rateDone to 0 and restarts the launch
        // count at 1, so no dialog yet.
        prefs.edit().putInt("rateVersionCode", 0).commit();
        assertEquals(0, checks(a).size());
        assertEquals(0, prefs.getInt("rateDone", 1));
        assertEquals(1, prefs.getInt("rateLaunchCount", 0));
    }

    @Test
    public void oneLaunchPromptPerRunBonusAppsThenUpdateThenBuy() throws Exception {
        // Installed an hour ago, rate done and buy count 9: the first launch's one prompt is bonus
        // apps, with no dialog.
        prefs.edit().putInt("installTime", now - 3600).putInt("buyLaunchCount", 9)
                .putInt("rateVersionCode", 1).putInt("rateDone", 1).commit();
        QuotesActivity a = launch().get();
        assertTrue(started(a).contains(BonusAppsActivity.class.getName()));
        assertEquals(0, prompts().size());
        // A config version code above the installed 1 brings the update dialog, where "Later..."
        // is the negative button.
        app.remoteConfig.put("UPDATE.VersionCode", 2);
        List<AlertDialog> prompts = checks(a);
        assertEquals(1, prompts.size());
        assertEquals("[Update Daily Quotes!, A new version of Daily Quotes is ready., Later..., Get it!]", text(prompts.get(0)));
        click(prompts.get(0), AlertDialog.BUTTON_NEGATIVE);
        // With the update put off, the next check shows the buy dialog; its neutral "Later..."
        // sets buyReminder and nothing follows.
        prompts = checks(a);
        assertEquals(1, prompts.size());
        assertEquals("[Upgrade to Daily Quotes Pro!, Get Daily Quotes Pro: no ads and unlimited saves., Later..., No, Upgrade!]", text(prompts.get(0)));
        click(prompts.get(0), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, prefs.getInt("buyReminder", 0));
        assertEquals(0, checks(a).size());
        // The later checks do not reopen bonus apps.
        assertFalse(started(a).contains(BonusAppsActivity.class.getName()));
    }

    @Test
    public void pauseUploadsActionLog() throws Exception {
        launch().pause();
        assertTrue(AppRun.waitFor(() -> !run.server.uploads.isEmpty(), 10000));
        // The one upload carries the config name, the daycode id, the install date and the log,
        // whose entries are each prefixed "~.~/".
        Map<String, String> upload = run.server.uploads.get(0);
        assertEquals("quotes-android", upload.get("cfg"));
        assertEquals(app.getUuid(), upload.get("daycode"));
        assertEquals(app.getInstallDate(), upload.get("install"));
        String log = upload.get("data");
        assertTrue(log, log.startsWith("~.~/") && log.contains("~.~/app_start~.~") && log.contains("~.~/app_pause"));
    }

    @Test
    public void uploadSkipsLoggingOffAndBonusAppsPausesThenSendsAllCut() throws Exception {
        ActivityController<QuotesConfigActivity> c = launch();
        QuotesActivity a = c.get();
        // The first pause runs with AN.MY.URL removed and AN.MY 0, and the second with AN.SK 1
        // right after opening bonus apps. Neither sends anything, since only one upload arrives in
        // the end.
        app.remoteConfig.remove("AN.MY.URL");
        app.remoteConfig.put("AN.MY", 0);
        checks(a);
        c.pause().resume();
        app.remoteConfig.put("AN.SK", 1);
        checks(a);
        a.openBonusApps();
        c.pause().resume();
        Thread.sleep(400);
        // After a 20000-character action under AN.MY.MaxLength 500, the single final upload is
        // 15900 characters long and still holds the earlier pauses' entries and the bonus click.
        app.remoteConfig.put("AN.MY.MaxLength", 500);
        // A new char array is all '\0', so replacing it gives 20000 'x's.
        app.logAction(new String(new char[20000]).replace('\0', 'x'));
        c.pause();
        assertTrue(AppRun.waitFor(() -> !run.server.uploads.isEmpty(), 10000));
        String log = run.server.uploads.get(0).get("data");
        assertEquals(15900, log.length());
        assertEquals(3, log.split("~\\.~/app_pause").length);
        assertTrue(log.contains("~.~/ACTION/MainBonusClick~.~"));
        assertEquals(1, run.server.uploads.size());
    }

    @Test
    public void firebaseFirstReturnIsLoggedOncePerInstall() throws Exception {
        // Installed two days ago, launch checks log my_first_return once and record it under
        // FIRE.FIRST.my_first_return.
        prefs.edit().putInt("installTime", now - 2 * 86400).commit();
        analyticscore.AnalyticsCore core = FirebaseAnalytics.getInstance(app).core;
        // Events already in the analytics core are skipped, so only what this launch logs is
        // counted.
        int events = core.events.size();
        checks(launch().get());
        assertEquals(1, core.events.stream().skip(events).filter(e -> e.name.equals("my_first_return")).count());
        assertEquals(1, prefs.getInt("FIRE.FIRST.my_first_return", 0));
    }
}
