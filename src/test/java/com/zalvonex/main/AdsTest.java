/*
 * Robolectric tests of the Quotes app's ads. Each test runs against a config host from serve()
 * with the banner timer cut from 30 to 10, and starts only after QuotesActivity is launched and a
 * first banner view is logged. Tests steer pacing by writing counters and timestamps straight into
 * the app's shared prefs. They then check the outcome through counts of entries in the
 * application's action log. Setup pushes startTime 100 s back so the app-open ad stays out of the
 * way, except in the test that resets it, and teardown pauses the activity before stopping both
 * servers.
 */
package com.zalvonex.main;

import static com.zalvonex.main.BonusAppsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.quotes.R;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.*;

/** Ads: banner and its refresh timer, paced interstitials, app-open ad, upgrade promo, exit local ads. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    AppRun run;
    StandInServer server;
    QuotesActivity main;
    MainApplication app;
    /**
     * App-clock seconds taken at setup; every timestamp the tests write to prefs is an offset from
     * it.
     */
    int now;

    @Before
    public void start() throws Exception {
        run = new AppRun();
        // A 10 s banner timer lets the refresh check at the end of the first test finish within
        // its 15 s wait.
        server = serve(run, "\"ML.GAD.BannerTimer\": 30", "\"ML.GAD.BannerTimer\": 10");
        main = launch(null, 2);
        app = main.application;
        assertTrue("banner loaded", AppRun.waitFor(() -> logged("ACTION/AdView") > 0, 10000));
        now = app.currentTimeSeconds();
        app.startTime = now - 100; // past the app-open cutoff
    }

    @After
    public void stop() {
        main.paused = true; // ends the banner timer
        server.stop();
        run.server.stop();
    }

    /**
     * Counts entries "/action" followed by "~" or the end of the log, and the -1 limit keeps a
     * trailing empty piece so a match at the very end still counts. For
     * "~.~/ACTION/AdView~.~/x~.~/ACTION/AdView" and "ACTION/AdView" the split gives 3 pieces, so
     * 2. The suffix rule keeps "ACTION/Ad" from counting "ACTION/AdView" entries.
     */
    int logged(String action) {
        return app.actionLog.split("/" + action + "(~|$)", -1).length - 1;
    }

    /** One more page view, and whether an interstitial shows for it. */
    void pageView(boolean popup) throws Exception {
        // The baseline is taken first, so only a view caused by this call counts.
        int views = logged("ACTION/AdInterstitialView");
        main.interstitialTime = 0;
        main.maybeShowPopup();
        // The wait is 5 s when a popup is expected and 1 s otherwise, so negative steps stay
        // short.
        assertEquals(popup, AppRun.waitFor(() -> logged("ACTION/AdInterstitialView") > views, popup ? 5000 : 1000));
    }

    @Test
    public void bannerRefreshesAndPageTapsBringAnInterstitialThenThePromo() throws Exception {
        int loads = logged("ACTION/AdView");
        // The banner view is expected to sit directly inside the layout's banner container.
        assertSame(main.findViewById(R.id.quotes_ads_banner), main.bannerAd.getParent());
        // Page count 0 and last popup 120 s ago, so only the taps below decide when the
        // interstitial comes.
        app.prefsEditor.putInt("PopupPagesCount", 0).putInt("PopupPagesLastTime", now - 120).commit();
        // The pager's first child is the RecyclerView that holds the page views, which are looked
        // up by adapter position.
        RecyclerView pages = (RecyclerView) main.viewPager.getChildAt(0);
        for (int page = 0; page < 3; page++) {
            // Copy of the loop index for the lambda, which needs an effectively final variable.
            int shown = page;
            assertTrue(AppRun.waitFor(() -> pages.findViewHolderForAdapterPosition(shown) != null, 10000));
            main.interstitialTime = 0;
            // Tapping the quote text moves to the next page, so three taps end on item 3 and count
            // as three page views.
            pages.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.quotes_text_view).performClick();
        }
        assertEquals(3, main.viewPager.getCurrentItem());
        // Exactly one interstitial is expected across the three taps, followed by the upgrade
        // promo on screen.
        assertTrue(AppRun.waitFor(() -> logged("ACTION/AdInterstitialView") == 1, 5000));
        assertTrue(AppRun.screen(main).contains("No More Ads!"));
        // With the promo just shown, a second one is refused until a day passes; setting the shown
        // count to 3 then hits the configured cap.
        assertFalse("a day before the second promo", BaseActivity.maybeShowUpgradePromo(main));
        app.prefsEditor.putInt("PopupUpgradePromo", 3).putInt("PopupUpgradePromoLast", 1).commit();
        assertFalse("ML.PopupUpgradePromo 3", BaseActivity.maybeShowUpgradePromo(main));
        // Needs both a timer-triggered load logged and a banner view beyond the baseline taken at
        // the start.
        assertTrue("banner refresh", AppRun.waitFor(() -> logged("ACTION/Ad/GAD/BannerTimerLoad") > 0 && logged("ACTION/AdView") > loads, 15000));
    }

    @Test
    public void popupPacing() throws Exception {
        // Last popup 120 s ago with one page counted, so the next view makes two and shows
        // nothing, and the one after reaches the threshold.
        app.prefsEditor.putInt("PopupPagesLastTime", now - 120).putInt("PopupPagesCount", 1).commit();
        pageView(false);
        pageView(true); // ML.PopupPages 3
        // Showing an interstitial puts the page count back to 0.
        assertEquals(0, app.prefs.getInt("PopupPagesCount", -1));
        // Count 5 is past the page threshold, but the interstitial just shown is too recent, so a
        // minimum-time skip is logged instead.
        app.prefsEditor.putInt("PopupPagesCount", 5).commit();
        int skips = logged("ACTION/AdInterstitialMinimumTimeSkip");
        pageView(false); // ML.PopupMinimumTime 60 since the last one
        assertEquals(skips + 1, logged("ACTION/AdInterstitialMinimumTimeSkip"));
        // A last popup 90000 s ago, over a day, switches to the return threshold, so the second
        // view shows.
        app.prefsEditor.putInt("PopupPagesLastTime", now - 90000).putInt("PopupPagesCount", 0).commit();
        pageView(false);
        pageView(true); // ML.PopupPagesReturn 2
        // Page pacing is off and a 120 s time budget applies instead; PopupPagesLastTime 120 s ago
        // keeps the minimum-time gate open.
        app.remoteConfig.put("ML.PopupPages", 0).put("ML.PopupTimer", 120);
        app.prefsEditor.putInt("PopupPagesLastTime", now - 120).putInt("PopupTimeTotal", 100).putInt("PopupTimeLast", now - 10).commit();
        pageView(false); // 110 s of 120
        app.prefsEditor.putInt("PopupTimeLast", now - 200).commit();
        // With the total at 100 s or more, the 35 s credited for this gap crosses the 120 s
        // budget.
        pageView(true); // a long gap counts 35 s
    }

    @Test
    public void appOpenAdOnlyEarlyInTheFirstSession() throws Exception {
        // Session start set to now puts the call inside the app-open window, unlike setup's 100 s
        // offset.
        app.startTime = app.currentTimeSeconds();
        main.loadInterstitial();
        idle();
        assertEquals(1, logged("ACTION/AdInterstitialAppOpenView"));
        // A second load in the same run shows no second app-open ad, yet an interstitial object
        // stays loaded.
        main.loadInterstitial();
        idle();
        assertEquals("one app-open ad per run", 1, logged("ACTION/AdInterstitialAppOpenView"));
        assertNotNull(main.interstitialAd);
    }

    /**
     * Hit record of the exit ad's store link, or "" when none. The first field counts clicks and
     * the second views, as the limit checks in BonusAppsTest show.
     */
    String hits() throws Exception {
        return new JSONObject(app.prefs.getString("LocalAdsHits", "{}")).optString("market://details?id=com.example.dailyverses");
    }

    @Test
    public void backShowsTheExitLocalAdThenLeaves() throws Exception {
        // A fresh install makes back show the exit local ad rather than bonus apps, which wait for
        // some time after install.
        app.installTime = now;
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Daily Verses", shadowOf(dialog).getTitle());
        assertEquals("A short verse every morning, free.", shadowOf(dialog).getMessage());
        // The dialog keeps the activity open until answered, and showing it has already recorded
        // one view.
        assertFalse(main.isFinishing());
        assertTrue(hits().startsWith("0:1:"));
        // The positive button opens the store link, records the click and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.example.dailyverses", started(Intent.ACTION_VIEW).getDataString());
        assertTrue(hits().startsWith("1:1:"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOpensBonusAppsInsteadOnceInstalledAWhile() throws Exception {
        // 100 s after install, back goes to bonus apps, records no local-ad hit and still
        // finishes.
        app.installTime = now - 100;
        main.onBackPressed();
        assertNotNull(started(BonusAppsActivity.class));
        assertEquals("", hits());
        assertTrue(main.isFinishing());
    }
}
