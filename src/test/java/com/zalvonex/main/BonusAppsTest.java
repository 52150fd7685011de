/*
 * Robolectric tests of the bonus apps screen, its show limits, and the local ads with their
 * per-link hit records kept as JSON in the LocalAdsHits pref. Setup launches QuotesActivity
 * through launch(). open() calls openBonusApps, takes the intent it recorded and builds
 * BonusAppsActivity from it by hand. The static helpers are pulled in by static import elsewhere.
 * prefs() and launch() seed prefs before an activity exists, started() drains recorded intents and
 * idle() runs queued main-thread work. serve() writes an edited config and points both config URLs
 * at a new server, which the caller must stop.
 */
package com.zalvonex.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.zalvonex.collection.*;
import com.zalvonex.quotes.R;
import java.nio.file.*;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.*;

/** Bonus apps, local-ad limits and hit records; its static helpers serve the schedule, notification and ad tests too. */
@RunWith(RobolectricTestRunner.class)
public class BonusAppsTest {
    AppRun run;
    QuotesActivity main;
    MainApplication app;

    /**
     * Returns a new editor on the default shared preferences each call, so nothing is saved until
     * the caller commits.
     */
    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    static void idle() {
        // Runs every task queued on the paused main looper, so posted UI work lands before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the Quotes app from its launcher (tries 2: no first-run schedule prompt), waits for the first page. */
    static QuotesActivity launch(Intent intent, int scheduleTries) throws Exception {
        // Committed before the activity is built so that launch reads it.
        prefs().putInt("QuotesNotificationsTries", scheduleTries).commit();
        // Built as QuotesConfigActivity, the launcher subclass, and setup() drives it through
        // create, start and resume.
        QuotesActivity main = Robolectric.buildActivity(QuotesConfigActivity.class, intent).setup().get();
        assertTrue(AppRun.waitFor(() -> AppRun.firstPageShown(main), 30000));
        return main;
    }

    /** The next started activity of this class or action, skipping others. */
    static Intent started(Object screen) {
        // Anything other than a Class or a String fails the cast.
        String name = screen instanceof Class ? ((Class<?>) screen).getName() : (String) screen;
        // Consumes the started-activity queue: intents before the match are dropped for good, and
        // null comes back once the queue is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (name.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(name)) return i;
        return null;
    }

    /** A config host serving the sample config with one change; the CDN stays on run's server. */
    static StandInServer serve(AppRun run, String from, String to) throws Exception {
        Path dir = Files.createTempDirectory("config");
        // Read relative to the working directory; {{HOST}} becomes run's server URL so content
        // links keep pointing there.
        String config = Files.readString(Paths.get("stubs/content/quotes-android.js")).replace("{{HOST}}", run.server.url());
        // The replace is literal and does nothing when from is absent, leaving the config
        // unchanged.
        Files.writeString(dir.resolve("quotes-android.js"), config.replace(from, to));
        // deleteOnExit removes paths in reverse order of registration, so the file goes first and
        // the directory is empty by the time it is deleted.
        dir.toFile().deleteOnExit();
        dir.resolve("quotes-android.js").toFile().deleteOnExit();
        StandInServer server = StandInServer.start(dir.toFile());
        // Both primary and backup URLs point at the new server, so either fetch gets the edited
        // config.
        prefs().putString("CONFIG.URL", server.url()).putString("CONFIG.URL2", server.url()).commit();
        return server;
    }

    @Before
    public void start() throws Exception {
        run = new AppRun();
        main = launch(null, 2);
        app = main.application;
    }

    @After
    public void stop() {
        run.server.stop();
    }

    BonusAppsActivity open() {
        // Under Robolectric openBonusApps only queues an intent, and the screen is built from that
        // intent on the next line.
        main.openBonusApps();
        return Robolectric.buildActivity(BonusAppsActivity.class, started(BonusAppsActivity.class)).setup().get();
    }

    @Test
    public void bonusAppsScreenOpensStoreLinksAndCloses() {
        BonusAppsActivity screen = open();
        // Visible texts in layout order: the title, the headline and the three app names.
        assertEquals(Arrays.asList("Bonus Apps", "More apps you may like", "Daily Verses", "Funny Pictures", "Love Notes"),
                AppRun.texts(screen.getWindow().getDecorView()));
        screen.findViewById(R.id.t_bonus_app_1).performClick();
        // The expected link carries a URL-encoded referrer with campaign parameters.
        assertEquals("market://details?id=com.example.bonustwo&referrer=utm_source%3Dquotes%26utm_medium%3Ddev-bonus"
                + "%26utm_campaign%3Dquotes-bonus%26adref%3Dquotes-bonus", started(Intent.ACTION_VIEW).getDataString());
        screen.findViewById(R.id.bonus_button_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badSlotsAndNoHeadlineStayHidden() throws Exception {
        // A malformed slot, a slot whose icon is not found and a missing headline all drop out,
        // leaving the title and one app.
        app.remoteConfig.put("PUB.BonusApps1", "Caps:Bad").put("PUB.BonusApps2", "nosuchicon:No icon").remove("PUB.BonusAppsHeadline");
        assertEquals(Arrays.asList("Bonus Apps", "Daily Verses"), AppRun.texts(open().getWindow().getDecorView()));
    }

    @Test
    public void bonusAppsLimits() throws Exception {
        int now = app.currentTimeSeconds();
        app.installTime = now;
        // Within 30 s of install it refuses; at 100 s it shows once.
        assertFalse("within 30 s of install", main.maybeShowBonusApps(false));
        app.installTime = now - 100;
        assertTrue(main.maybeShowBonusApps(false));
        assertNotNull(started(BonusAppsActivity.class));
        // A second show right away fails the interval; setting the last show 259300 s back, 3 days
        // plus 100 s, passes it.
        assertFalse("interval", main.maybeShowBonusApps(true));
        app.prefsEditor.putInt("BonusAppsLastTime", now - 259300).commit();
        assertTrue(main.maybeShowBonusApps(true));
        // Last time 0 clears the interval, so the refusal comes from the views count instead.
        app.prefsEditor.putInt("BonusAppsLastTime", 0).commit();
        assertFalse("views limit", main.maybeShowBonusApps(true));
        // Storing versionCode + 1 in BonusAppsOnce is expected to reset the views count.
        app.prefsEditor.putInt("BonusAppsOnce", app.versionCode + 1).commit();
        assertTrue("a new version resets the views", main.maybeShowBonusApps(true));
    }

    String hits(String set) throws Exception {
        String url = "market://details?id=com.example.dailyverses";
        // Writing replaces the whole LocalAdsHits object with a record for this one link.
        if (set != null) app.prefsEditor.putString("LocalAdsHits", "{\"" + url + "\":\"" + set + "\"}").commit();
        return new JSONObject(app.prefs.getString("LocalAdsHits", "{}")).optString(url);
    }

    @Test
    public void localAdLimitsAndHitRecords() throws Exception {
        // An ftp link, an entry with too few fields and one with weight 0 are all passed over, so
        // the configured Daily Verses ad is the one shown.
        app.remoteConfig.put("PUB.LocalAds1", "ftp://x\tNot a store link\tM\t1").put("PUB.LocalAds2", "https://x\tToo few fields")
                .put("PUB.LocalAds3", "https://y\tWeight zero\tM\t0");
        assertTrue(main.showLocalAd(false));
        assertEquals("Daily Verses", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Showing records one view and no click.
        assertTrue(hits(null).startsWith("0:1:"));
        assertFalse("interval", main.showLocalAd(false));
        // Three views with no clicks hit the views limit; one click hits the clicks limit at once.
        hits("0:3:0");
        assertFalse("views limit", main.showLocalAd(false));
        hits("1:0:0");
        assertFalse("clicks limit", main.showLocalAd(false));
        // Click count 101 is out of range, and recording a hit on that link brings it back to 1
        // while views stay 5.
        hits("101:5:0");
        main.recordLocalAdHit("market://details?id=com.example.dailyverses", true, false);
        assertTrue("out-of-range count restarts", hits(null).startsWith("1:5:"));
        // An entry with empty title and text is not shown, and the Daily Verses record still
        // carries a click, so nothing shows.
        app.remoteConfig.put("PUB.LocalAds0", "https://z\t\t\t1");
        assertFalse("no title and no text", main.showLocalAd(false));
    }
}
