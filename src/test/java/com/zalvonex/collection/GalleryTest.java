/*
 * Runs the gallery app end to end under Robolectric: each test launches CollectionConfigActivity,
 * waits for its category list to fill from the server that AppRun provides, then taps rows and
 * icons and follows the activities they start. A second server over a temporary folder serves
 * other remote configs when a test needs them, and the billing client is reset per test and given
 * purchases where needed. The private helpers open galleries, fling, read captions, headers and
 * the paywall, and idle the main looper so that posted UI work has run before anything is
 * asserted. Preferences set in setUp keep launch prompts and upgrade promos out of the way.
 */
package com.zalvonex.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.gallery.net.PaywallDialogFragment;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.zalvonex.main.BonusAppsActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.main.QuotesScheduleActivity;
import com.zalvonex.quotes.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppRun;
import standin.StandInServer;

/** The Gallery app, run from CollectionConfigActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Holds the second server's files and the backup CDN folder; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppRun run;
    /**
     * Started only by serveConfig, at most once per test; tearDown stops it when it was started.
     */
    private StandInServer own;
    private MainApplication app;
    /**
     * Controller of the gallery most recently built by start, kept so a test can pause and resume
     * that gallery.
     */
    private ActivityController<CollectionGalleryActivity> galleryRun;

    @Before
    public void setUp() throws Exception {
        // Clears products and purchases a previous test added to the billing client.
        BillingClientImpl.reset();
        run = new AppRun();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // No first-run schedule prompt (it opens 10 s after launch from a thread), no upgrade promo
        // (a paywall) after the app-open ad the gallery shows early in a session.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("QuotesNotificationsTries", 2).putInt("PopupUpgradePromo", 3).commit();
    }

    @After
    public void tearDown() {
        run.server.stop();
        // Only tests that called serveConfig have a second server to stop.
        if (own != null) own.stop();
    }

    @Test
    public void categoryListWithTitlesThenRemoteTitleAndColour() throws Exception {
        CollectionActivity main = launch();
        // Categories in the order the server lists them; this first launch does not yet hold the
        // remote view settings.
        assertEquals(List.of("Newest", "Most Loved", "Nature", "Sky & Sea"), rows(main));
        // VIEW.* and the button labels are read in onCreate: they show once the remote config is held.
        CollectionActivity again = launch();
        assertEquals("Quote Gallery", ((TextView) again.findViewById(R.id.main_title)).getText().toString());
        // The action bar colour from the remote config is applied to the main bar here and to the
        // popup's bar below.
        assertEquals(0xFF336699, colour(again.findViewById(R.id.main_action_bar)));
        assertEquals("Browse by Color", again.browseColorsButton.getText().toString());
        CollectionGalleryActivity gallery = open(again, "Nature");
        gallery.thumbnailViews[0].performClick();
        assertEquals(0xFF336699, colour(gallery.popupView.findViewById(R.id.view_action_bar)));
    }

    @Test
    public void categoriesFromBackupCdnThenErrorTextWhenBothFailAndAGalleryWithNoCategoryCloses() throws Exception {
        File cdn2 = tmp.newFolder("cdn2");
        // The backup folder holds only categories.js, with two categories and two colours.
        Files.writeString(new File(cdn2, "categories.js").toPath(), "{\"categories\": [\"Sky\", \"Blue\"], \"colors\": [\"Blue\", \"Gray\"]}");
        // The main CDN path does not exist, so the category list can only come from CDN.URL2.
        serveConfig("{\"CDN.URL\": \"{{HOST}}/none\", \"CDN.URL2\": \"{{HOST}}/cdn2\"}");
        ActivityController<CollectionConfigActivity> c = Robolectric.buildActivity(CollectionConfigActivity.class).setup();
        CollectionActivity main = c.get();
        assertTrue(AppRun.waitFor(() -> main.categoryListView.getCount() > 0, 10000));
        assertEquals(List.of("Sky", "Blue"), rows(main));
        // Two colours and no body list: those browse buttons stay hidden.
        assertEquals(View.GONE, main.browseColorsButton.getVisibility());
        assertEquals(View.GONE, main.browseBodyButton.getVisibility());

        // Back after more than 3 minutes: the config is fetched again, and now both CDNs fail.
        serveConfig("{\"CDN.URL\": \"{{HOST}}/none\", \"CDN.URL2\": \"{{HOST}}/none2\"}");
        // Zeroing both times makes the session look older than the refetch threshold, so the
        // resume below loads the config again.
        main.sessionStartTime = 0;
        main.lastRemoteFetchTime = 0;
        c.pause().resume();
        assertTrue(AppRun.waitFor(() -> main.emptyView.getText().toString().startsWith("A network error occured."), 10000));
        // The backup CDN was tried before the error text appeared.
        assertTrue(own.requests.contains("/none2/categories.js"));
        assertNull(main.categoryListView.getAdapter());
        // A gallery started with no category extra closes itself.
        CollectionGalleryActivity none = Robolectric.buildActivity(CollectionGalleryActivity.class).setup().get();
        assertTrue(AppRun.waitFor(none::isFinishing, 5000));
    }

    @Test
    public void browseByCategoriesColoursAndBody() throws Exception {
        CollectionActivity main = launch();
        View buttons = main.findViewById(R.id.browse_buttons);
        // The browse icon shows the panel of list choices in place of the category list.
        main.findViewById(R.id.i_action_browse).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.GONE, main.categoryListView.getVisibility());
        // The body button shows here, unlike with the backup CDN's list, which has two colours and
        // no body list.
        assertEquals(View.VISIBLE, main.browseBodyButton.getVisibility());
        main.browseColorsButton.performClick();
        // Choosing a list hides the panel and refills the list view.
        assertEquals(List.of("Green", "Blue", "Gray"), rows(main));
        assertEquals(View.GONE, buttons.getVisibility());
        // The text label beside the icon opens the panel as well.
        main.findViewById(R.id.t_action_browse).performClick();
        main.browseBodyButton.performClick();
        // The body list has an order of its own, different from the category list.
        assertEquals(List.of("Sky & Sea", "Nature", "Newest"), rows(main));
        main.findViewById(R.id.i_action_browse).performClick();
        main.browseCategoriesButton.performClick();
        // Choosing categories brings back the first list unchanged.
        assertEquals(List.of("Newest", "Most Loved", "Nature", "Sky & Sea"), rows(main));
    }

    @Test
    public void galleryPagesOfFourWithPublishDateFilter() throws Exception {
        CollectionGalleryActivity gallery = open(launch(), "Newest");
        // The row's display title and the category value it maps to travel as separate intent
        // extras.
        assertEquals("New", gallery.getIntent().getStringExtra("category"));
        assertEquals("Newest", gallery.getIntent().getStringExtra("categoryDisplay"));
        // Six images; n6 is published tomorrow, so five show.
        assertEquals("Newest (1/2)", header(gallery));
        // Five images at four per page give two pages, holding four and one.
        assertEquals(4, shown(gallery));
        swipe(gallery, -150);
        assertEquals("Newest (2/2)", header(gallery));
        assertEquals(1, shown(gallery));
        // Thumbnails on the second page are fetched once it is shown, and the future-dated image
        // is never requested.
        assertTrue(AppRun.waitFor(() -> run.server.requests.contains("/cdn/n4_tn0.jpg"), 5000));
        assertFalse(run.server.requests.contains("/cdn/n6_tn0.jpg"));
        // A fling the other way goes back to the first page.
        swipe(gallery, 150);
        assertEquals("Newest (1/2)", header(gallery));
    }

    @Test
    public void imagePopup() throws Exception {
        CollectionActivity main = launch();
        main.findViewById(R.id.i_action_browse).performClick();
        main.browseColorsButton.performClick();
        CollectionGalleryActivity gallery = open(main, "Blue");
        gallery.thumbnailViews[0].performClick();
        // Tapping the first thumbnail opens the popup, and the progress bar turns invisible once
        // the full image has loaded.
        assertTrue(gallery.popupWindow.isShowing());
        assertTrue(AppRun.waitFor(() -> gallery.progressBar.getVisibility() == View.INVISIBLE, 5000));
        assertTrue(run.server.requests.contains("/cdn/s1.jpg"));
        ImageView image = gallery.popupView.findViewById(R.id.popup_image_view);
        assertNotNull(image.getDrawable());
        // The caption joins the artist, the licence and the source link from the image's entry.
        assertEquals("Photo by Sam Park (CC BY 4.0) https://example.org/photos/s1", caption(gallery));
        // Tapping the caption opens the source link.
        gallery.popupStatusText.performClick();
        assertEquals("https://example.org/photos/s1", shadowOf(gallery).getNextStartedActivity().getDataString());

        // While the popup is open a fling moves between images rather than pages.
        swipe(gallery, -150);
        assertEquals("Photo by Mia Chen (CC0) https://example.org/photos/s3", caption(gallery));
        swipe(gallery, 150);
        assertEquals(0, gallery.imageIndex);
        swipe(gallery, -150);
        swipe(gallery, -150);
        assertEquals(2, gallery.imageIndex);
        // From the last of the three images the next fling wraps round to the first.
        swipe(gallery, -150);
        assertEquals(0, gallery.imageIndex);

        // Tapping the image opens the More... dialog, whose positive button opens the image's full
        // link.
        image.performClick();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("More...", shadowOf(more).getTitle().toString());
        click(more, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://images.example.org/s1.jpg", shadowOf(gallery).getNextStartedActivity().getDataString());
        // With src removed from the second image, tapping it opens no dialog; the shadow is reset
        // first so an earlier dialog is not picked up.
        gallery.images.getJSONObject(1).remove("src");
        swipe(gallery, -150);
        ShadowAlertDialog.reset();
        image.performClick();
        assertNull("no More... for an image without a source link", ShadowAlertDialog.getLatestAlertDialog());

        // Cancel closes the popup and drops the window reference, so later flings go to the grid
        // again.
        gallery.popupView.findViewById(R.id.i_action_cancel).performClick();
        assertNull(gallery.popupWindow);
    }

    @Test
    public void bannerShowsUnderTheGridAndBelowThePopupAndRefreshes() throws Exception {
        CollectionActivity main = launch();
        // With ML.GAD.BannerTimer set, the gallery reloads its banner on a timer and logs
        // BannerTimerLoad each time.
        app.remoteConfig.put("ML.GAD.BannerTimer", 10);
        CollectionGalleryActivity gallery = open(main, "Sky & Sea");
        assertTrue(AppRun.waitFor(() -> gallery.bannerAd != null && gallery.bannerAd.isShown(), 5000));
        // The banner sits in the gallery's own ad container under the grid.
        assertSame(gallery.findViewById(R.id.gallery_adview), gallery.bannerAd.getParent());
        swipe(gallery, -150);
        gallery.thumbnailViews[0].performClick();
        assertTrue(gallery.popupWindow.isShowing());
        // Opening the popup leaves the banner visible.
        assertTrue(gallery.bannerAd.isShown());
        // Waits up to fifteen seconds for the first timed reload to be logged.
        assertTrue(AppRun.waitFor(() -> app.actionLog.contains("/ACTION/Ad/GAD/BannerTimerLoad"), 15000));
        gallery.paused = true; // ends the banner timer
    }

    @Test
    public void upgradedUserSeesProAndNoBanner() throws Exception {
        // An upgrade owned at launch: the unlock label reads Pro and a gallery gets no banner at
        // all.
        BillingClientImpl.addPurchase(new Purchase("quotes_pro_once", "token-1", Purchase.PurchaseState.PURCHASED));
        CollectionActivity main = launch();
        assertTrue(AppRun.waitFor(app::isAdLoaded, 5000));
        assertEquals("Pro", ((TextView) main.findViewById(R.id.t_action_unlock)).getText().toString());
        assertNull(open(main, "Sky & Sea").bannerAd);
    }

    @Test
    public void captionRulesAndFullScreenToggle() throws Exception {
        CollectionActivity main = launch();
        // Remote settings put after launch take effect in the gallery opened next.
        app.remoteConfig.put("GALLERY.FullScreen", 1);
        app.remoteConfig.put("GALLERY.ArtistMessage", "Photo by %A");
        CollectionGalleryActivity gallery = open(main, "Sky & Sea");
        gallery.thumbnailViews[1].performClick();
        // s2 has no artist: no caption, the swipe hint stays.
        assertEquals("< swipe left/right >", caption(gallery));
        // A fling back from the second image reaches the first, which has an artist, so the
        // template fills in.
        swipe(gallery, 150);
        assertEquals("Photo by Sam Park", caption(gallery));
        // Full screen: the image starts hidden; a tap shows it with the source link, another hides both.
        ImageView image = gallery.popupView.findViewById(R.id.popup_image_view);
        assertEquals(View.GONE, image.getVisibility());
        gallery.popupView.performClick();
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals("https://example.org/photos/s1", caption(gallery));
        gallery.popupView.performClick();
        assertEquals(View.GONE, image.getVisibility());
        assertEquals("", caption(gallery));

        // In this template %A is the artist, %U the full source link, %S a shortened link and %L
        // the licence; here the shortened link keeps the first 24 and last 14 characters around
        // three dots.
        app.remoteConfig.put("GALLERY.ArtistMessage", "%A: %U %S [%L]");
        gallery.images.getJSONObject(2).put("src", "https://example.org/photos/2024/a-very-long-name.html").put("lic", "gpl");
        // Two flings from the first image reach the third, whose entry was just changed.
        swipe(gallery, -150);
        swipe(gallery, -150);
        assertEquals("Mia Chen: https://example.org/photos/2024/a-very-long-name.html "
                + "https://example.org/phot...long-name.html [gpl]", caption(gallery));
    }

    @Test
    public void categoryAndDailyKeepLimitsOpenThePaywall() throws Exception {
        CollectionActivity main = launch();
        // A limit of four images for each category.
        app.remoteConfig.put("FEATURE.GalleryViewCategoryLimit", 4);
        CollectionGalleryActivity gallery = open(main, "Sky & Sea");
        // The fling to the second page is refused: the header stays on page one and the paywall
        // opens with its top message hidden.
        swipe(gallery, -150);
        assertEquals("Sky & Sea (1/2)", header(gallery));
        assertEquals("", paywall(gallery));
        // In the popup, moving from the fourth image to the fifth is refused the same way.
        gallery.thumbnailViews[3].performClick();
        swipe(gallery, -150);
        assertEquals(3, gallery.imageIndex);
        assertEquals("", paywall(gallery));

        assertTrue(AppRun.waitFor(() -> gallery.progressBar.getVisibility() == View.INVISIBLE, 5000));
        View save = gallery.popupView.findViewById(R.id.i_action_save);
        View share = gallery.popupView.findViewById(R.id.i_action_share);
        // Not in wallpaper mode: a save goes straight to the album, with no wallpaper choice.
        save.performClick();
        assertEquals("< Saved to Album DailyQuotes >", caption(gallery));
        // Three saves and two shares make five actions, which the daily limit still allows; the
        // sixth opens the paywall with the limit message.
        for (int i = 0; i < 2; i++) save.performClick();
        for (int i = 0; i < 2; i++) share.performClick();
        assertNull(paywall(gallery));
        save.performClick();
        assertEquals("Saves & Shares\n5 Daily Limit Reached", paywall(gallery));
        // A new day starts the count again.
        app.prefs.edit().putString("ThrottleDay", "2000-01-01").commit();
        save.performClick();
        // The changed day resets the count, so this save goes through.
        assertNull(paywall(gallery));
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void saveAsWallpaperOrToAlbum() throws Exception {
        // Cleared first, since the shadow's field is static and outlives a test.
        WallpaperShadow.wallpaper = null;
        CollectionActivity main = launch();
        app.remoteConfig.put("GALLERY.Wallpaper", 1);
        CollectionGalleryActivity gallery = open(main, "Sky & Sea");
        // In wallpaper mode the grid requests a differently named variant of each thumbnail.
        assertTrue(run.server.requests.contains("/cdn/s1_wfa_320.jpg"));
        gallery.thumbnailViews[0].performClick();
        View save = gallery.popupView.findViewById(R.id.i_action_save);
        save.performClick();
        // In wallpaper mode a save first asks where to go: the positive button sets the wallpaper,
        // the negative one saves to the album.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save Image", shadowOf(choice).getTitle().toString());
        click(choice, AlertDialog.BUTTON_POSITIVE);
        assertEquals("< Save Wallpaper Success! >", caption(gallery));
        assertNotNull(WallpaperShadow.wallpaper);
        save.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("< Saved to Album DailyQuotes >", caption(gallery));
        // The album folder lies under Documents on external storage and now holds one file named
        // after the image.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Documents/DailyQuotes").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("DailyQuotes-save-s1"));
        // With no folder, title or name setting there is no album: the save shows an error.
        app.remoteConfig.remove("GALLERY.DownloadDirectory");
        app.remoteConfig.remove("VIEW.Title");
        app.remoteConfig.remove("NAME");
        app.localConfig.remove("NAME");
        save.performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("< Save Error >", caption(gallery));
    }

    @Test
    public void shareAsImageThenAsText() throws Exception {
        CollectionGalleryActivity gallery = open(launch(), "Sky & Sea");
        gallery.thumbnailViews[0].performClick();
        assertTrue(AppRun.waitFor(() -> gallery.progressBar.getVisibility() == View.INVISIBLE, 5000));
        // NAME and APPURL are filled in, and IMAGEURL adds nothing when sharing as an image.
        app.remoteConfig.put("SHARE.ImageMessageBody", "Shared from NAME: APPURLIMAGEURL");
        gallery.popupView.findViewById(R.id.i_action_share).performClick();
        // The share goes through a chooser, so the intent sent is its EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("Shared from Daily Quotes: https://play.google.com/store/apps/details?id=com.zalvonex.quotes",
                send.getStringExtra(Intent.EXTRA_TEXT));
        Object image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is the temporary file the gallery wrote for this share.
        assertEquals(gallery.tempShareUri, image);
        // Back from the share target: the temporary image is deleted.
        galleryRun.pause().resume();
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(image));
        assertNull(gallery.tempShareUri);

        // With image intents off, the share goes out as plain text, each placeholder filled from
        // the image's entry or the app name.
        app.remoteConfig.put("SHARE.ImageIntent", 0);
        app.remoteConfig.put("SHARE.ImageMessageBody", "ARTIST (LICENSE) SOURCEURL FULLURL IMAGEURL NAME");
        gallery.popupView.findViewById(R.id.i_action_share).performClick();
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Sam Park (CC BY 4.0) https://example.org/photos/s1 https://images.example.org/s1.jpg "
                + run.server.url() + "/cdn/s1.jpg Daily Quotes", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A picture from Daily Quotes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without SHARE.URL the APPURL placeholder becomes empty.
        app.remoteConfig.remove("SHARE.URL");
        app.remoteConfig.put("SHARE.ImageMessageBody", "Get NAME: APPURL");
        gallery.popupView.findViewById(R.id.i_action_share).performClick();
        send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get Daily Quotes: ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouritesStarAndFavoritesCategory() throws Exception {
        CollectionActivity main = launch();
        CollectionGalleryActivity gallery = open(main, "Sky & Sea");
        // Favourites the first two images, closing the popup after each.
        for (int i = 0; i < 2; i++) {
            gallery.thumbnailViews[i].performClick();
            gallery.popupView.findViewById(R.id.i_action_favorite).performClick();
            assertEquals("< Added Favorite >", caption(gallery));
            gallery.popupView.findViewById(R.id.i_action_cancel).performClick();
        }
        // The star shows as marked for a favourited image.
        assertEquals(R.drawable.i_rating_important_marked, star(gallery));

        main.findViewById(R.id.i_action_favorites).performClick();
        CollectionGalleryActivity favorites = start(shadowOf(main).getNextStartedActivity());
        // Favorites opens as a gallery of its own, with both images on one page.
        assertEquals("Favorites (1/1)", header(favorites));
        assertEquals(2, shown(favorites));
        favorites.thumbnailViews[0].performClick();
        // The favourite added last comes first.
        assertEquals("s2", favorites.images.getJSONObject(favorites.imageIndex).getString("base"));
        favorites.popupView.findViewById(R.id.i_action_favorite).performClick();
        assertEquals("< Removed Favorite >", caption(favorites));
        assertEquals(R.drawable.i_rating_important, star(favorites));
        favorites.popupView.findViewById(R.id.i_action_cancel).performClick();
        // Once the popup closes, the grid drops the removed favourite and only the other image is
        // left.
        assertEquals(1, shown(favorites));
        assertEquals("s1", favorites.images.getJSONObject(0).getString("base"));
    }

    @Test
    public void mainIcons() throws Exception {
        CollectionActivity main = launch();
        main.findViewById(R.id.i_action_favorites).performClick();
        assertEquals("Favorites", shadowOf(main).getNextStartedActivity().getStringExtra("category"));
        // Without PUB.BonusApps the bonus icon stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.i_action_bonus).getVisibility());
        main.findViewById(R.id.i_action_settings).performClick();
        assertEquals(QuotesScheduleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.i_action_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Love this Daily Quotes app!  Download it now: https://play.google.com/store/apps/details?id=com.zalvonex.quotes",
                share.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.i_action_unlock).performClick();
        // The paywall opens with its top message hidden; after it is dismissed, the buy-now button
        // in the main layout opens the store listing.
        assertEquals("", paywall(main));
        assertTrue(main.findViewById(R.id.button_buy_now).isShown());
        main.findViewById(R.id.button_buy_now).performClick();
        assertEquals("market://details?id=com.zalvonex.quotespro", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void bonusIconAndLegacyUpgradeDialogWithoutInAppPayments() throws Exception {
        // In-app payments off, bonus apps on, and a daily keep limit with its message template.
        serveConfig("{\"NAME\": \"Daily Quotes\", \"CDN.URL\": \"" + run.server.url() + "/cdn\", \"PUB.BonusApps\": 1, "
                + "\"PAYMENTS.InApp\": 0, \"FEATURE.KeepImageLimit\": 5, \"APB.Name\": \"Daily Quotes Pro\", "
                + "\"FEATURE.KeepImageLimitMessage\": \"Upgrade to %@ to keep more than %L images a day.\", "
                + "\"APB.URL\": \"market://details?id=com.zalvonex.quotespro\"}");
        CollectionActivity main = launch();
        assertEquals(View.GONE, main.findViewById(R.id.i_action_settings).getVisibility());
        main.findViewById(R.id.t_action_bonus).performClick();
        assertEquals(BonusAppsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.t_action_unlock).performClick();
        // With in-app payments off no paywall opens; the older upgrade dialog takes its place.
        assertNull(paywall(main));
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade to Daily Quotes Pro!", shadowOf(upgrade).getTitle().toString());
        // %@ becomes the APB.Name value and %L the limit of 5.
        assertEquals("Upgrade to Daily Quotes Pro to keep more than 5 images a day.", shadowOf(upgrade).getMessage().toString());
        click(upgrade, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zalvonex.quotespro", shadowOf(main).getNextStartedActivity().getDataString());
    }

    private CollectionActivity launch() throws Exception {
        CollectionActivity main = Robolectric.buildActivity(CollectionConfigActivity.class).setup().get();
        // Ten seconds for the remote config and the category list to arrive; tests that change the
        // config call serveConfig before this.
        assertTrue(AppRun.waitFor(() -> main.categoryListView.getCount() > 0, 10000));
        return main;
    }

    /** Serves this JSON as the remote config from the temporary folder ({{HOST}}: that server). */
    private void serveConfig(String json) throws Exception {
        Files.writeString(new File(tmp.getRoot(), "quotes-android.js").toPath(), json);
        // Started once and serving the whole folder, so a later serveConfig only rewrites the file
        // and the same server serves it.
        if (own == null) own = StandInServer.start(tmp.getRoot());
        // Both the main and the backup config URL point at this server.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("CONFIG.URL", own.url()).putString("CONFIG.URL2", own.url()).commit();
    }

    /** Taps the category row with this title and starts the gallery the tap asks for. */
    private CollectionGalleryActivity open(CollectionActivity main, String title) throws Exception {
        ListView list = main.categoryListView;
        // The row is found by its visible title.
        int position = rows(main).indexOf(title);
        // The tap only records the intent the list asked to start; start then builds the gallery
        // from that intent.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return start(shadowOf(main).getNextStartedActivity());
    }

    private CollectionGalleryActivity start(Intent intent) throws Exception {
        galleryRun = Robolectric.buildActivity(CollectionGalleryActivity.class, intent).setup();
        CollectionGalleryActivity g = galleryRun.get();
        // Ready once the header exists and the first thumbnail holds a loaded image rather than
        // the trans drawable.
        assertTrue(AppRun.waitFor(() -> g.headerText != null && g.thumbnailViews[0].getDrawable() != null
                && shadowOf(g.thumbnailViews[0].getDrawable()).getCreatedFromResId() != R.drawable.trans, 10000));
        return g;
    }

    private static List<String> rows(CollectionActivity main) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < main.categoryListView.getCount(); i++) rows.add(main.categoryListView.getItemAtPosition(i).toString());
        return rows;
    }

    private static int shown(CollectionGalleryActivity g) {
        int n = 0;
        // Each visible thumbnail row counts as one shown image.
        for (View row : g.thumbnailRows) if (row.getVisibility() == View.VISIBLE) n++;
        return n;
    }

    private static String header(CollectionGalleryActivity g) {
        return g.headerText.getText().toString().trim();
    }

    private static String caption(CollectionGalleryActivity g) {
        return g.popupStatusText.getText().toString().trim();
    }

    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static int star(CollectionGalleryActivity g) {
        return shadowOf(((ImageView) g.popupView.findViewById(R.id.i_action_favorite)).getDrawable()).getCreatedFromResId();
    }

    /** A fling by dx pixels (negative: to the next page or image) on the popup, else on the grid. */
    private static void swipe(CollectionGalleryActivity g, int dx) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Three events 10 ms apart at x = 200, 200 + dx/2 and 200 + dx; for dx -150 that is
            // 200, 125 and 50, a leftward fling.
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, actions[i], 200 + dx * i / 2f, 300, 0);
            // While a popup is open the fling goes to it and moves between images; otherwise the
            // activity gets it and turns pages.
            if (g.popupWindow != null) g.popupView.dispatchTouchEvent(e);
            else g.onTouchEvent(e);
        }
        // Runs the UI work the fling posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top message of the open paywall ("" when hidden), which is then closed; null when none is open. */
    private static String paywall(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        PaywallDialogFragment paywall = (PaywallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paywall");
        // null means no paywall was opened; "" means one was opened with its top message hidden.
        if (paywall == null) return null;
        TextView top = paywall.getDialog().findViewById(R.id.paywall_top_message);
        // Dismissed so the next call sees only a paywall opened after this one.
        paywall.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return top.getVisibility() == View.VISIBLE ? top.getText().toString() : "";
    }

    /** Robolectric's own WallpaperManager shadow needs an API 36 class that the SDK 35 jar lacks. */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        static Bitmap wallpaper;

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 0;
        }

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            // Records the bitmap instead of setting a wallpaper, so the save test can check it.
            wallpaper = bitmap;
        }
    }
}
