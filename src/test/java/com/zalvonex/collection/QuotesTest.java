/*
 * Runs the quotes screen under Robolectric and checks what a user sees and starts. Each test
 * begins from setUp, which clears billing and FileProvider state, creates an AppRun, seeds
 * preferences, launches QuotesConfigActivity and waits for the first pager page. The helpers read
 * pager pages through their fragment tags, click views, and look at started intents, the paywall
 * dialog, the album folder and stored preferences. The tests then assert on these. All helpers
 * work on the shared activity field, and tearDown stops the server owned by run.
 */
package com.zalvonex.collection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClientImpl;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppRun;

/** The Quotes app from its launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QuotesTest {
    /**
     * Expected page texts: the quote, a blank line, then a dash and the author. text() trims, so
     * these carry no outer whitespace. In the Popular order S6 is page 0 and S5 is page 1, and N1
     * heads the New order.
     */
    private static final String S6 = "Even grey days have light in them.\n\n– Sam Park";
    private static final String S5 = "The horizon is wider than any worry.\n\n– Ann Lee";
    private static final String N1 = "Small steps still move you forward.\n\n– Ann Lee";
    private AppRun run;
    private QuotesActivity activity;
    private MainApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        BillingClientImpl.reset();
        // FileProvider keeps its roots in a static cache, but each test has a new cache folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it must be made accessible, and get(null) reads it
        // without an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        run = new AppRun();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Preferences are written with commit() so they are stored before the activity is built
        // below.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Installed two days ago (opens "New", no intro), asked twice for a schedule, upgrade promos used up.
        prefs.edit().putInt("installTime", app.currentTimeSeconds() - 2 * 86400).putInt("QuotesNotificationsTries", 2)
                .putInt("PopupUpgradePromo", 3).commit();
        // Assigning the result to a QuotesActivity field compiles only because
        // QuotesConfigActivity is that class or a subclass of it. setup() drives the activity
        // through create, start and resume.
        activity = Robolectric.buildActivity(QuotesConfigActivity.class).setup().get();
        // Waits until page 0's text view exists. On failure the message is
        // AppRun.screen(activity).
        assertTrue(AppRun.screen(activity), AppRun.waitFor(() -> page(0) != null, 20000));
        // Drops the intents started during launch, so started() in a test returns only those
        // caused by its own clicks.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        run.server.stop();
    }

    /** The view with this id on the pager's page at position, or null while the page is not built. */
    private TextView view(int position, int id) {
        // Relies on each pager fragment being tagged "f" followed by its position. Both a missing
        // fragment and a fragment with no view yet give null.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + position);
        return f == null || f.getView() == null ? null : f.getView().findViewById(id);
    }

    private String page(int position) {
        return view(position, R.id.quotes_text_view) == null ? null : text(view(position, R.id.quotes_text_view));
    }

    private void waitPage(int position, String text) throws Exception {
        // On timeout the failure message is whatever the page shows at that moment, or null.
        assertTrue(page(position), AppRun.waitFor(() -> text.equals(page(position)), 10000));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString().trim();
    }

    private TextView heart(int position) {
        return view(position, R.id.quotes_favs_view);
    }

    private View topic(int row) {
        // getChildAt counts only laid-out rows, so row is an index among the rows currently
        // attached to the list.
        return activity.topicsFragment.recyclerView.getChildAt(row).findViewById(R.id.quotes_category_row_text);
    }

    private String shown(int id) {
        return text(activity.findViewById(id));
    }

    private void click(View view) throws Exception {
        view.performClick();
        // The condition is already true and the limit is zero, so waitFor returns without waiting
        // for any particular state.
        AppRun.waitFor(() -> true, 0);
    }

    private void click(int id) throws Exception {
        click(activity.findViewById(id));
    }

    private Intent started() {
        // Robolectric pops intents from a queue, so each call returns the next one and gives null
        // once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The latest paywall's top message ("" when hidden), or null when none is open. */
    private String paywallTop() {
        DialogFragment p = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paywall");
        // Null covers three cases: no fragment, a dialog not yet created, or a dialog that has
        // been dismissed.
        if (p == null || p.getDialog() == null || !p.getDialog().isShowing()) return null;
        View top = p.getDialog().findViewById(R.id.paywall_top_message);
        return top.getVisibility() == View.VISIBLE ? text(top) : "";
    }

    private String font(int position) {
        // The Robolectric typeface shadow reports the asset path the font was created from.
        return shadowOf(view(position, R.id.quotes_text_view).getTypeface()).getFontDescription().getFamilyName();
    }

    private String[] album() {
        // File.list() returns null when the folder does not exist, which is how the tests tell
        // that nothing was saved.
        return new File(Environment.getExternalStorageDirectory(), "Documents/DailyQuotes").list();
    }

    @Test
    public void pagerShowsServedQuotesAndTapMovesOn() throws Exception {
        assertTrue(run.server.requests.contains("/cdn/New.js.2150fd65.gz"));
        assertEquals("Newest", shown(R.id.t_category_name));
        assertEquals(S6, page(0));
        assertEquals("fonts/PatrickHand-Regular.ttf", font(0));
        // A tap on the quote text moves the pager forward by exactly one page.
        click(view(0, R.id.quotes_text_view));
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(S5, page(1));
    }

    @Test
    public void publishDateFilterAndPageStyles() throws Exception {
        // n6 (published tomorrow) is left out, s4 (2024) stays: 5 quotes and the limit page.
        assertEquals(6, activity.pagerAdapter.getItemCount());
        // Jumps without animation, and the next lines check pages 3 and 4.
        activity.viewPager.setCurrentItem(4, false);
        waitPage(3, "Calm seas start with a calm mind.");
        // parseColor turns "#rrggbb" into an ARGB int with full alpha, the same form
        // getCurrentTextColor returns.
        assertEquals(Color.parseColor("#fff8e1"), view(3, R.id.quotes_text_view).getCurrentTextColor());
        assertEquals("fonts/Bitter-Regular.ttf", font(3));
        assertEquals("ROOTS FIRST, THEN BRANCHES.\n\n– MIA CHEN", page(4)); // Copperplate
    }

    @Test
    public void introPageForNewUserOnceAndLocked() throws Exception {
        // An install time of now makes the user new, so the next category load starts with the
        // intro page.
        app.installTime = app.currentTimeSeconds();
        click(R.id.t_action_category);
        waitPage(0, "Swipe to Start");
        assertEquals(N1, page(1));
        assertEquals(7, activity.pagerAdapter.getItemCount());
        app.remoteConfig.put("FEATURE.GalleryViewCategoryLimit", 7);
        assertEquals("all six quotes fit: no limit page", 7, activity.pagerAdapter.getItemCount());
        app.remoteConfig.put("FEATURE.GalleryViewCategoryLimit", 5);
        // A save on the intro page does nothing: no result message and no addition to the daily
        // count.
        click(R.id.i_action_save);
        assertEquals("", shown(R.id.t_action_results));
        assertEquals(0, prefs.getInt("ThrottleValue", 0));
        // Loading again no longer adds the intro, so there is one page fewer.
        click(R.id.t_action_category);
        waitPage(0, S6);
        assertEquals(6, activity.pagerAdapter.getItemCount());
    }

    @Test
    public void newPopularToggle() throws Exception {
        assertEquals("Popular", text(activity.categoryLabel));
        // The created-from resource id shows which drawable the icon holds.
        assertEquals(R.drawable.quotes_star_white, shadowOf(activity.categoryIcon.getDrawable()).getCreatedFromResId());
        click(R.id.t_action_category);
        waitPage(0, N1);
        assertEquals("New", text(activity.categoryLabel));
        assertEquals(R.drawable.quotes_access_time_white, shadowOf(activity.categoryIcon.getDrawable()).getCreatedFromResId());
        // The icon and the label both toggle the category.
        click(R.id.i_action_category);
        waitPage(0, S6);
        assertEquals("Popular", text(activity.categoryLabel));
        // The loader thread builds the new pages apart: the pager's list changes on the main thread only.
        List<HashMap<String, String>> held = new ArrayList<>(activity.pagerAdapter.quotes);
        activity.findViewById(R.id.t_action_category).performClick();
        // Polls at most 100 × 50 ms, about 5 s, until the loader's quoteList has a new first item.
        // The adapter's list must still equal the copy taken before the click.
        for (int i = 0; i < 100 && held.get(0).equals(activity.quoteList.get(0)); i++) Thread.sleep(50);
        assertEquals(held, activity.pagerAdapter.quotes);
        waitPage(0, N1);
    }

    @Test
    public void topicsPanel() throws Exception {
        click(R.id.t_action_topics);
        View panel = activity.topicsContainer;
        assertEquals(Arrays.asList("Daily Quotes", "Newest", "Most Loved", "Nature", "Sky & Sea", "PRO"), AppRun.texts(panel));
        // Row 3 is locked: it opens the paywall and the panel stays open.
        click(topic(3));
        assertEquals("Unlock Topics!", paywallTop());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A free row closes the panel and loads that topic.
        click(topic(2));
        assertEquals(View.GONE, panel.getVisibility());
        waitPage(1, "Slow growth is still growth.");
        assertEquals("Nature", shown(R.id.t_category_name));
        click(R.id.i_action_topics);
        click(R.id.qt_action_close);
        assertEquals(View.GONE, panel.getVisibility());
        click(R.id.t_action_topics);
        // Back closes the open panel instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void favouritesHeartMenuOrderRemovalAndEmptyPage() throws Exception {
        click(heart(0));
        // Favouriting raises the shown count from 7 to 8.
        assertEquals("❤️    8", text(heart(0)));
        click(heart(1));
        click(R.id.i_action_logo);
        click(R.id.t_menu_favs);
        // The favourites list puts the most recently added quote first.
        waitPage(0, S5);
        assertEquals(S6, page(1));
        assertEquals("❤️    1", text(heart(0)));
        // A tap on a favourite's heart removes it, and the count drops to 0.
        click(heart(0));
        assertEquals("❤️    0", text(heart(0)));
        click(heart(1));
        click(R.id.i_action_logo);
        click(R.id.i_menu_favs);
        // With no favourites left, a single placeholder page is shown with its heart hidden.
        waitPage(0, "Nothing here yet!\n\nAdd to your Favorites by tapping ❤️ on a quote you like");
        assertEquals(View.INVISIBLE, heart(0).getVisibility());
    }

    @Test
    public void savePageToAlbum() throws Exception {
        click(R.id.t_action_save);
        assertEquals("< Saved to Album DailyQuotes >", shown(R.id.t_action_results));
        assertEquals(1, album().length);
        // The saved file name contains the page's quote id, s6.
        assertTrue(album()[0].startsWith("DailyQuotes-save-s6"));
        // The last broadcast announces the new file, with a data path ending in the album folder
        // and the file name.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(scan.getDataString().endsWith("/Documents/DailyQuotes/" + album()[0]));
    }

    @Test
    public void dailyLimitCountsSavesAndSharesAndResetsNextDay() throws Exception {
        // Four uses today leave one more: the share makes 5, and the save after it is refused.
        prefs.edit().putString("ThrottleDay", app.getTodayDate()).putInt("ThrottleValue", 4).commit();
        click(R.id.i_action_share);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        click(R.id.i_action_save);
        assertEquals("Saves & Shares\n5 Daily Limit Reached", paywallTop());
        assertNull(album());
        // The share is also refused, so no chooser is started.
        click(R.id.t_action_share);
        assertNull(started());
        // An earlier stored day resets the count, so this save goes through and the count becomes
        // 1.
        prefs.edit().putString("ThrottleDay", "2000-01-01").commit();
        click(R.id.i_action_save);
        assertEquals(1, album().length);
        assertEquals(1, prefs.getInt("ThrottleValue", 0));
    }

    @Test
    public void shareImageThroughFileProvider() throws Exception {
        click(R.id.t_action_share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The read grant lets the app chosen in the chooser open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Shared from Daily Quotes: https://play.google.com/store/apps/details?id=com.zalvonex.quotes",
                send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zalvonex.quotes.fileprovider/images/share-s6.jpg", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Combines the first byte, shifted left by 8, with the second byte into one 16-bit
            // number.
            assertEquals(0xFFD8, in.read() << 8 | in.read()); // a JPEG
        }
        // Without SHARE.URL the text keeps its prefix and ends right after it.
        app.remoteConfig.remove("SHARE.URL");
        click(R.id.t_action_share);
        assertEquals("Shared from Daily Quotes: ", started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void categoryLimitPageOpensPaywallAndIsLocked() throws Exception {
        // Index 5 is the last of the 6 items, the limit page, whose quote text is empty.
        activity.viewPager.setCurrentItem(5, false);
        waitPage(5, "");
        // The continue button stays hidden on an ordinary quote page.
        assertEquals(View.GONE, view(4, R.id.quotes_limit_continue).getVisibility());
        assertEquals(View.INVISIBLE, heart(5).getVisibility());
        // Save and share on the limit page are ignored: no message, no chooser, no count.
        click(R.id.i_action_save);
        click(R.id.i_action_share);
        assertEquals("", shown(R.id.t_action_results));
        assertNull(started());
        assertEquals(0, prefs.getInt("ThrottleValue", 0));
        // Continue opens the paywall with its top message hidden.
        click(view(5, R.id.quotes_limit_continue));
        assertEquals("", paywallTop());
    }

    @Test
    public void menu() throws Exception {
        click(R.id.i_action_logo);
        View menu = activity.findViewById(R.id.menu_fragment);
        assertEquals(Arrays.asList("Share App", "Daily Quotes", "Favorites", "Upgrade", "Rate App", "Bonus Apps"), AppRun.texts(menu));
        click(R.id.t_menu_share);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Love this Daily Quotes app!  Download it now: https://"));
        // Each menu entry below starts its own screen or dialog, checked one after another.
        click(R.id.i_menu_daily);
        assertTrue(started().getComponent().getClassName().endsWith(".QuotesScheduleActivity"));
        click(R.id.t_menu_bonus);
        assertTrue(started().getComponent().getClassName().endsWith(".BonusAppsActivity"));
        click(R.id.i_menu_upgrade);
        assertEquals("", paywallTop());
        click(R.id.t_menu_review);
        assertEquals("Rate Daily Quotes!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Closing hides the menu container and removes the menu fragment.
        click(R.id.close_button);
        assertEquals(View.GONE, menu.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.menu_fragment));
    }
}
