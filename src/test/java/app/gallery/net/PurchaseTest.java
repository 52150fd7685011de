/*
 * Drives the Quotes screen with a billing client whose products and purchases each test sets
 * through BillingClientImpl, then checks AdManager and the paywall it opens. Each test resets that
 * client, launches QuotesConfigActivity and waits until billing is connected and the pager is
 * filled, then reads the paywall by its "paywall" tag. The cases cover a product that cannot be
 * bought, the top message for each key with no product, a purchase delivered during a session and
 * one already owned at launch.
 */
package app.gallery.net;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.collection.QuotesConfigActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppRun;

/** AdManager and PaywallDialogFragment in the Quotes app, with the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private AppRun run;
    private QuotesActivity activity;
    private MainApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Products and purchases added by one test would otherwise carry into the next.
        BillingClientImpl.reset();
        run = new AppRun();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Installed two days ago, asked twice for a schedule, upgrade promos used up: a quiet launch.
        prefs.edit().putInt("installTime", app.currentTimeSeconds() - 2 * 86400).putInt("QuotesNotificationsTries", 2)
                .putInt("PopupUpgradePromo", 3).commit();
    }

    @After
    public void tearDown() {
        // Stops the server held by the AppRun made in setUp.
        run.server.stop();
    }

    private void launch() throws Exception {
        activity = Robolectric.buildActivity(QuotesConfigActivity.class).setup().get();
        // Twenty seconds covers the billing connection, which AdManager starts in its constructor,
        // and the pager's first items.
        assertTrue(AppRun.waitFor(() -> app.adManager != null && app.adManager.connected
                && activity.pagerAdapter.getItemCount() > 0, 20000));
    }

    /** The view with this id in the latest paywall. */
    private TextView inPaywall(int id) {
        // Looks the fragment up on every call, so after another showPurchaseScreen it finds the
        // newest paywall.
        return ((PaywallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paywall")).getDialog().findViewById(id);
    }

    /** The text of the latest paywall's view ("" when hidden). */
    private String paywall(int id) {
        // A hidden view reads as "", so one equals checks both that a view is hidden and what a
        // shown view says.
        return inPaywall(id).getVisibility() == View.VISIBLE ? inPaywall(id).getText().toString() : "";
    }

    private void click(View view) throws Exception {
        view.performClick();
        // The zero-time waitFor with an always-true condition follows every click, as it follows
        // each showPurchaseScreen call below.
        AppRun.waitFor(() -> true, 0);
    }

    @Test
    public void paywallSellsTheProductButTheStoreAnswersUnpaid() throws Exception {
        // The product's price appears on the upgrade button; trying to buy it then shows the error
        // label.
        BillingClientImpl.addProduct(new ProductDetails("quotes_pro_once", "inapp", "com.zalvonex.quotes", "$2.99", "offer-1"));
        launch();
        assertFalse(app.adManager.isUpgraded());
        click(activity.findViewById(R.id.i_action_upgrade));
        assertEquals("Go Pro", paywall(R.id.paywall_title));
        assertTrue(paywall(R.id.paywall_body).startsWith("☆ UNLIMITED Daily Quotes"));
        assertEquals("Purchase $2.99", paywall(R.id.paywall_button_upgrade));
        click(inPaywall(R.id.paywall_button_upgrade));
        assertEquals("Purchase Error\nPlease Try Later", paywall(R.id.paywall_button_upgrade));
        click(inPaywall(R.id.paywall_restore));
        // Restore finds no purchase, so the paywall keeps its Go Pro title.
        assertFalse(app.isAdLoaded());
        assertEquals("Go Pro", paywall(R.id.paywall_title));
    }

    @Test
    public void topMessagePerKeyAndErrorLabelWithoutProduct() throws Exception {
        launch();
        // Pairs of key and expected top message; CategoryLimit maps to a hidden message, read here
        // as "".
        String[] keysAndMessages = {"Throttle", "Saves & Shares\n5 Daily Limit Reached", "Ads", "No More Ads!",
                "Topics", "Unlock Topics!", "UpgradeDone", "Thank you for upgrading!", "CategoryLimit", ""};
        for (int i = 0; i < keysAndMessages.length; i += 2) {
            app.adManager.showPurchaseScreen(activity, keysAndMessages[i]);
            AppRun.waitFor(() -> true, 0);
            assertEquals(keysAndMessages[i + 1], paywall(R.id.paywall_top_message));
            // With no product registered, every paywall shows the restart label on its button
            // instead of a price.
            assertEquals("Upgrades Error\nPlease Restart App", paywall(R.id.paywall_button_upgrade));
        }
    }

    @Test
    public void aPurchaseMakesTheUserUpgraded() throws Exception {
        launch();
        assertTrue(AppRun.waitFor(() -> activity.bannerAd != null && activity.bannerAd.getVisibility() == View.VISIBLE, 10000));
        // Six pages before the upgrade; one of them goes away once the user is upgraded.
        assertEquals(6, activity.pagerAdapter.getItemCount());
        Purchase purchase = new Purchase("quotes_pro_once", "token-1", Purchase.PurchaseState.PURCHASED);
        ((BillingClientImpl) app.adManager.billingClient).deliverPurchase(purchase);
        app.startTime = app.currentTimeSeconds();
        app.viewedPopupOnLaunch = false;
        // Asked for before the purchase is handled: its load is logged, but the ad must never be
        // shown.
        activity.loadInterstitial(); // an app-open ad, asked for before the purchase is handled
        // Acknowledgement comes from handlePurchase for this new purchase, which also announces it
        // with the UpgradeDone paywall.
        assertTrue(AppRun.waitFor(() -> purchase.isAcknowledged(), 5000));
        assertTrue(app.actionLog.contains("/ACTION/AdInterstitialAppOpenLoad"));
        assertFalse(app.actionLog.contains("/ACTION/AdInterstitialAppOpenView"));
        assertEquals("Thank you for upgrading!", paywall(R.id.paywall_top_message));
        assertEquals("Pro Upgrade Done", paywall(R.id.paywall_title));
        assertEquals("Done", paywall(R.id.paywall_button_upgrade));
        assertEquals("", paywall(R.id.paywall_restore));
        // No ads, no category limit page, no topic locks, no daily save limit.
        assertEquals(View.GONE, activity.bannerAd.getVisibility());
        assertEquals(5, activity.pagerAdapter.getItemCount());
        assertFalse(activity.isTopicLocked("Sky"));
        // A daily count of 99 for today would stop a free user; the upgraded user still saves.
        prefs.edit().putString("ThrottleDay", app.getTodayDate()).putInt("ThrottleValue", 99).commit();
        click(activity.findViewById(R.id.i_action_save));
        assertEquals("< Saved to Album DailyQuotes >", ((TextView) activity.findViewById(R.id.t_action_results)).getText().toString());
    }

    @Test
    public void aPurchaseKnownAtLaunchStopsAllAds() throws Exception {
        // Owned before launch, so AdManager's first purchase query upgrades the user without an
        // UpgradeDone paywall.
        BillingClientImpl.addPurchase(new Purchase("quotes_pro_once", "token-1", Purchase.PurchaseState.PURCHASED));
        launch();
        assertTrue(AppRun.waitFor(app::isAdLoaded, 5000));
        // A two-second wait that never ends early, leaving time for the ad loads started at launch
        // to come back.
        AppRun.waitFor(() -> false, 2000); // the launch's ad loads come in
        // A banner that its thread hands on only now stays detached.
        new AttachBannerTask(activity, activity.findViewById(R.id.quotes_ads_banner), activity).run();
        assertTrue(activity.bannerAd == null || activity.bannerAd.getParent() == null);
        // The action log is the failure message, so a failing run shows which ad actions were
        // logged.
        assertFalse(app.actionLog, app.actionLog.contains("/ACTION/AdInterstitialAppOpenView"));
        assertFalse(app.actionLog.contains("/ACTION/AdInterstitialView"));
    }
}
