/*
 * Shows a horizontally swiped pager of quote pages for one category at a time. loadCategory runs
 * on a background thread and gets the pages either from local favorites or from the category JSON
 * on the CDN, trying CDN.URL2 if the first fetch fails. The pages can be filtered by publish date
 * and can get a leading intro page; each one is turned into a string map by toQuoteMap, and
 * refreshAdapter then rebinds the pager on the main thread. quoteArray and quoteList hold the same
 * pages in order, and the pager position indexes both. isLocked, isPastLimit and isTopicLocked
 * gate saving and sharing, both of which render the visible page through captureView.
 */
package com.zalvonex.collection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import app.collection.ui.CategoriesFragment;
import app.collection.ui.CategoryLabelClickListener;
import app.collection.ui.EventTracker;
import app.collection.ui.CategoryIconClickListener;
import app.collection.ui.MenuFragment;
import app.collection.ui.QuotesFragmentFilter;
import app.collection.ui.QuotesPagerAdapter;
import app.collection.ui.RequestBannerTask;
import app.collection.ui.QuotesTextFragment;
import app.collection.ui.SaveButtonClickListener;
import app.collection.ui.SaveClickListener;
import app.collection.ui.SettingsMenuClickListener;
import app.collection.ui.ShareClickListener;
import app.collection.ui.ShareIconClickListener;
import app.collection.ui.UpgradeIconClickListener;
import app.collection.ui.TopicsButtonClickListener;
import app.collection.ui.TopicsClickListener;

import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotesActivity extends CollectionActivity
{
    /**
     * The label shows the category a tap switches to, not the one on screen: loadCategory sets it
     * to "Popular" while New is showing, and to "New" otherwise.
     */
    public TextView categoryLabel;
    public ImageView categoryIcon;
    public QuotesPagerAdapter pagerAdapter;
    public ViewPager2 viewPager;
    /**
     * The per-page field maps the adapter shows. loadCategory replaces the list with a new object
     * rather than editing this one.
     */
    public ArrayList<HashMap<String,String>> quoteList = new ArrayList<>();
    public FrameLayout topicsContainer;
    public CategoriesFragment topicsFragment;

    public String currentCategory;
    /**
     * Seconds from application.currentTimeSeconds() at the last loadCategory call; populateViews
     * uses it with currentCategory to decide whether to reload.
     */
    public int categoryLoadTime = 0;
    public FrameLayout overlayContainer;
    public MenuFragment menuFragment;
    /**
     * The keys copied from each quote JSON object into its page map; a key missing from the object
     * is simply left out of the map.
     */
    public static String[] quoteFieldNames = {"TEST_FAIL", "art", "base", "fav", "img", "pub", "quote_align", "quote_bgcolor", "quote_bgimage", "quote_font", "quote_font_color", "quote_font_size", "quote_text", "quote_topics", "quote_uppercase", "rank", "src", "verse_range", "quote_system", "quote_system_limit"};
    /**
     * The JSON page objects of the current category, including the intro page when one was
     * inserted, indexed by pager position.
     */
    public JSONArray quoteArray;
    public JSONObject categoryJson;
    /**
     * The second of the last popup attempt that got past the debounce in maybeShowPopup.
     */
    public int interstitialTime = 0;

    /**
     * The label holds the target category, so a label reading "New" loads New. loadCategory then
     * flips the label to "Popular", so repeated taps alternate between the two.
     */
    public static void toggleCategory(QuotesActivity quotesActivity) {
        if (quotesActivity.categoryLabel.getText().equals("New")) {
            quotesActivity.loadCategory("New","New", 0);
        } else {
            quotesActivity.loadCategory("Popular","Popular", 0);
        }
    }
    /**
     * The CDN base that served the last category; it becomes CDN.URL2 when only the alternate host
     * answered.
     */
    public String cdnBaseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quotes_activity_pager);
        viewPager = findViewById(R.id.view_pager);
        // The adapter starts with the empty initial list; a full refresh later points
        // pagerAdapter.quotes at whatever list quoteList holds by then.
        this.pagerAdapter = new QuotesPagerAdapter(this, quoteList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        this.categoryLabel = (TextView)findViewById(R.id.t_action_category);
        this.categoryIcon = (ImageView)findViewById(R.id.i_action_category);
        this.categoryLabel.setOnClickListener(new CategoryLabelClickListener(this, this));
        this.categoryIcon.setOnClickListener(new CategoryIconClickListener(this, this));
        // Keeps two pages on each side of the current one built.
        viewPager.setOffscreenPageLimit(2);

        // The loading screen stays up until populateViews hides it or the loader thread dismisses
        // it.
        this.showLoadingScreen();
    }

    @Override
    public String getBannerTitle() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void populateViews() {
        // Without categories data nothing can be loaded, so the error screen is shown and the
        // toolbar listeners are not wired.
        if (this.categoriesData == null) { this.showErrorScreen(); return; }

        this.scheduleNotifications();

        this.loadingScreen.hide();
        if (this.categoriesData != null && this.viewPager != null) {
            // When a notification launch was handled, the category it opened is kept and nothing
            // is reloaded here.
            if (!this.handleNotificationLaunch()) {
                application.logAction("ACTION/GalleryQuotesStartLaunch/NotificationDoneSkip");
                int viewPagerChildCount = this.viewPager.getChildCount();
                if (viewPagerChildCount > 0 && viewPagerChildCount > 0 && this.currentCategory != null) {
                    String loadDate = application.formatDate(this.categoryLoadTime);
                    String today = application.getTodayDate();
                    // Example: New loaded at 09:00 is older than 4 hours at 14:00, but the date
                    // still matches, so it stays; at 08:00 the next day both tests hold and it
                    // reloads. Any other category needs 7 days and a date change.
                    int maxAgeSeconds = (this.currentCategory.equals("New")) ? 4*3600 : 7*86400;
                    boolean timeIsStale = (this.categoryLoadTime < application.currentTimeSeconds() - maxAgeSeconds);
                    boolean dateIsStale = (!today.equals(loadDate));
                    if (timeIsStale && dateIsStale) {
                        application.logAction("ACTION/GalleryQuotesStartLaunch/StayCategoryReload/"+this.currentCategory);
                        this.loadCategory(this.currentCategory, null, 0);
                    } else {
                        application.logAction("ACTION/GalleryQuotesStartLaunch/StayCategory/"+this.currentCategory);
                    }
                } else {
                    // With no pages shown yet, users whose positive age is under 10 start in
                    // Popular and all others in New; the title falls back to the key.
                    String cat = (application.getPositiveAge() < 10) ? "Popular" : "New";
                    String catTitle = getTitle(cat);
                    this.loadCategory(cat, (catTitle==null) ? cat : catTitle, 0);

                    EventTracker.trackEvent("ACTION/GalleryQuotesStartLaunch/", cat, application);
                }
            }
        }

        ((ImageView)findViewById(R.id.i_action_upgrade)).setOnClickListener(new UpgradeIconClickListener(this, this));
        ((ImageView)findViewById(R.id.i_action_logo)).setOnClickListener(new SettingsMenuClickListener(this, this));
        ((ImageView)findViewById(R.id.i_action_topics)).setOnClickListener(new TopicsClickListener(this, this));
        ((TextView)findViewById(R.id.t_action_topics)).setOnClickListener(new TopicsButtonClickListener(this, this));
        ((ImageView)findViewById(R.id.i_action_save)).setOnClickListener(new SaveClickListener(this, this));
        ((TextView)findViewById(R.id.t_action_save)).setOnClickListener(new SaveButtonClickListener(this, this));
        ((ImageView)findViewById(R.id.i_action_share)).setOnClickListener(new ShareIconClickListener(this, this));
        ((TextView)findViewById(R.id.t_action_share)).setOnClickListener(new ShareClickListener(this, this));

        // Notification scheduling here is skipped when the launch popup was already viewed.
        if (!application.viewedPopupOnLaunch) scheduleNotificationsIfNeeded();

    }

    @Override
    public void onBackPressed() {
        // Back steps through open panels first: a visible unlock view is replaced by the upgrade
        // dialog, then an open topics panel is hidden, and only then does the activity handle
        // back.
        TableLayout unlockView = (TableLayout)findViewById(R.id.unlock_view);
        if (unlockView != null && unlockView.getVisibility() == View.VISIBLE) {
            this.showUpgradeDialog();
            unlockView.setVisibility(View.GONE);
        } else {
            boolean isTopicsVisible = (this.topicsContainer != null && this.topicsContainer.getVisibility() == View.VISIBLE);
            if (isTopicsVisible) {
                this.topicsContainer.setVisibility(View.GONE);
            } else super.onBackPressed();
        }
    }

    @Override
    public void reconfigure() {
        // A missing remote config shows the error screen, yet the superclass still reconfigures.
        if (application.remoteConfig == null) this.showErrorScreen();
        super.reconfigure();
    }

    @Override
    public void runLaunchChecks() {
        if (application.remoteConfig == null) this.showErrorScreen();
        else super.runLaunchChecks();
        TableLayout adView = (TableLayout)findViewById(R.id.quotes_ads_banner);
        if (shouldShowAds()) {
            loadBanner(adView);
            // The pager is refreshed in place, keeping the current page, so that the pages reflect
            // that ads are showing; this happens only when there are pages.
            if (this.shouldShowAds() && pagerAdapter.getItemCount() > 0) this.refreshAdapter(false);
        }
        this.maybeShowPopup();
        this.requestStoragePermission();
    }

    @Override
    public void hideBanner() {
        super.hideBanner();
        // Pages are rebuilt without the banner, and the topics list is refreshed too if that panel
        // is open.
        this.refreshAdapter(false);
        if (this.topicsContainer != null && this.topicsContainer.getVisibility() == View.VISIBLE) {
            if (this.topicsFragment != null) {
                this.topicsFragment.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the "base" of the visible quote; an out-of-range index or a missing key is swallowed
     * and yields "".
     */
    public String getCurrentBase() {
        int pagerIndex = this.viewPager.getCurrentItem();
        JSONObject jo = null;
        try { jo = this.quoteArray.getJSONObject(pagerIndex); } catch (Exception e) {}
        String base = "";
        try { base = jo.getString("base"); } catch (Exception e) {}
        return base;
    }

    /**
     * The quote_system value "1" makes isLocked treat this page as locked, so save and share do
     * nothing on it. The background is the first cached entry from FEATURE.GalleryNewStartImages.
     */
    public final JSONObject createIntroQuote() {
        JSONObject jo = new JSONObject();
        String gNewStartImages = application.getSetting("FEATURE.GalleryNewStartImages");
        String bgCacheImage = this.findCachedBackground((gNewStartImages==null) ? "" : gNewStartImages);
        try {
            jo.put("quote_text", "Swipe to Start\n");
            jo.put("quote_font", "Orbitron Bold");
            jo.put("quote_font_size", "x-large");
            jo.put("quote_align", "top");
            jo.put("quote_font_color", "#ffffff");
            jo.put("quote_bgimage", bgCacheImage);
            jo.put("quote_system", "1");
        } catch (Exception e) {}
        return jo;
    }

    @Override
    public void openGallery(String category) {
        this.loadCategory(category, category, 0);
    }

    public String getTitle(String key) {
        if (this.categoriesData == null) return null;
        try {
            JSONObject titlesJo = this.categoriesData.getJSONObject("titles");
            // getString throws for a missing key, so an unknown key falls through to null.
            if (titlesJo.getString(key) != null) return titlesJo.getString(key);
        } catch (Exception e) {}
        return null;
    }

    public int getCategoryLimit() {
        // A loaded ad lifts the limit to 100000 pages; otherwise the setting applies, with 20 used
        // when it is unset or not positive.
        if (application.isAdLoaded()) return 100000;
        int categoryLimit = this.application.getIntSetting("FEATURE.GalleryViewCategoryLimit");
        if (categoryLimit <= 0) categoryLimit = 20; // default
        return categoryLimit;
    }

    public String findCachedBackground(String list) {
        // returns the first listed background that has a cached asset
        for (String entry : list.split(",")) {
            boolean isCached = false;
            String fullImgName = "bg/" + entry;
            // Example: "sunset.jpg" becomes "bg/sunset.jpg", the regex keeps all of it, and
            // dropping ".jpg" gives "bg/sunset", which is checked as asset "cache/bg/sunset.skj".
            // A nested entry "x/y.jpg" keeps only "y", which is checked as "cache/y.skj".
            String imgKeyName = fullImgName.replaceAll("^.*?((bg/)?([^/]*?))$", "$1").replaceAll(".jpg$","");
            try {
                this.getAssets().open("cache/" + imgKeyName + ".skj").close();
                isCached = true;
            } catch (IOException e) {}
            if (isCached) return entry;
        }
        return null;
    }

    @Override
    public boolean isLocked() {
        // An index out of range, or a page with no quote_system, leaves quoteSys "", which counts
        // as not a system page.
        int pagerIndex = this.viewPager.getCurrentItem();
        JSONObject jo = null;
        try { jo = this.quoteArray.getJSONObject(pagerIndex); } catch (Exception e) {}
        String quoteSys = "";
        try { quoteSys = jo.getString("quote_system"); } catch (Exception e) {}

        boolean isSystem = quoteSys.equals("1");
        if (isSystem) return true;
        boolean isCurrentPastLimit = isPastLimit(this.viewPager.getCurrentItem());
        if (isCurrentPastLimit) return true;
        return super.isLocked();
    }

    public boolean isPastLimit(int index) {
        boolean isCurrentPastLimit = false;
        if (application.isAdLoaded()) {
            return false;
        }
        // Example: with limit 20 and an intro page (offset 1), indices 0 to 20 are open and index
        // 21 onward is locked; without the intro, index 20 is the first locked one.
        isCurrentPastLimit = (index >= getCategoryLimit() + this.introOffset);
        return isCurrentPastLimit;
    }

    public int introOffset;

    /**
     * A topic is open when an ad is loaded, when the install date is before
     * FEATURE.GalleryUnlimitedDate, or when the lock setting is 0; otherwise it must be listed as
     * unlocked.
     */
    public boolean isTopicLocked(String cat) {
        String lockedFeatureParam = "FEATURE.GalleryTopicsLock";
        if (application.isAdLoaded()) return false;
        boolean isInstalledLongEnough = application.isInstallDateBefore("FEATURE.GalleryUnlimitedDate");
        if (isInstalledLongEnough) return false;
        int lockParamValue = application.getIntSetting(lockedFeatureParam);
        if (lockParamValue == 0) return false;
        String unlockedTopics = application.getSetting("FEATURE.GalleryTopicsUnlocked");
        String unlockedString = "," + "New" + "," + "Popular" + "," + ((unlockedTopics == null) ? "" : unlockedTopics) + ",";
        // Example: the setting "Love, Hope" becomes ",New,Popular,Love,Hope,", so "Hope" is
        // unlocked and "Faith" is locked; matching is exact and case-sensitive.
        unlockedString = unlockedString.replace(", ", ",").replace(" ,", ",");
        boolean tagMissing = !unlockedString.contains(","+cat+",");
        return tagMissing;
    }

    @Override
    public boolean maybeShowPopup() {
        boolean isPopupReady = true;
        if (this.application == null || this.application.remoteConfig == null) {
            ((MainApplication)getApplicationContext()).logAction("WARN/MaybeInterstitial/AppNotInitialized");
            isPopupReady = false;
        }
        if (isPopupReady) {
            // skip right after the launch popup was viewed
            if (this.application.viewedPopupOnLaunch && this.application.getSecondsSinceStart() < 3) {
                application.logAction("ACTION/AdInterstitialSkipViewedPopupOnLaunch");
                isPopupReady = false;
            }
            if (isPopupReady) {
                // no second attempt within about a second of the last one
                long now = application.currentTimeSeconds();
                // Example: after an attempt recorded at second 100, calls at 99, 100 and 101 are
                // skipped without updating the time, and a call at 102 proceeds and records 102.
                if (now == this.interstitialTime
                        || now == this.interstitialTime+1
                        || now == this.interstitialTime-1) {
                    isPopupReady = false;
                } else this.interstitialTime = application.currentTimeSeconds();
            }

            if (isPopupReady) {
                super.maybeShowPopup();
            }
        }
        // Returns false on every path; any popup comes from the superclass call.
        return false;
    }

    public Bitmap captureView(ViewPager2 pagerView) {
        QuotesTextFragment currentFragment = null;
        try {
            // Takes the first fragment accepted by QuotesFragmentFilter as the page being
            // captured.
            currentFragment = (QuotesTextFragment)
                this.getSupportFragmentManager().getFragments().stream()
                            .filter(QuotesFragmentFilter.instance)
                            .findFirst()
                            .orElse(null);
        } catch (Exception e) { application.logAction("WARN/QuotesCurrentFragment/"+e.toString()); }

        if (currentFragment == null) application.logAction("WARN/QuotesCurrentFragment/NULL");
        // The favorites overlay is hidden while the pager draws, so it does not appear in the
        // image, and is shown again afterwards.
        if (currentFragment != null && currentFragment.favsView != null) currentFragment.favsView.setVisibility(View.INVISIBLE);
        // The bitmap has the pager's current size, and the pager draws into it on the calling
        // thread.
        Bitmap b = Bitmap.createBitmap(pagerView.getWidth(), pagerView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        pagerView.draw(canvas);
        if (currentFragment != null  && currentFragment.favsView != null) currentFragment.favsView.setVisibility(View.VISIBLE);
        return b;
    }

    public void saveFavorite() {
        // Locked pages, including system pages and pages past the free limit, are neither logged
        // nor saved.
        if (this.isLocked()) return;
        final TextView actionResults = (TextView) findViewById(R.id.t_action_results);

        String base = this.getCurrentBase();
        if (base != null && !base.equals("")) {
            EventTracker.trackEvent("ACTION/FavoriteSave/", base, application);
        } else application.logAction("WARN/FavoriteSave/NoBase");

        Bitmap bitmap = captureView(this.viewPager);
        if (bitmap == null) return;
        this.saveImageToAlbum(bitmap, base, actionResults);
        // Clears the result message after 3 seconds through a Handler on the calling thread's
        // looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionResults.setText("");
            }
        }, 3000);
    }

    public void shareImage() {
        if (this.isLocked()) return;
        String fileName = "share-";
        Random rand = new Random();
        long n = 10000000000000L;
        long i = (long)(rand.nextDouble() * n);
        long randomNumber = i + 1;
        String base = this.getCurrentBase();
        // The random number is used only when base is null; an empty base gives the file name
        // "share-".
        if (base == null) base = "" + randomNumber;
        if (base != null) fileName = fileName + base;
        Bitmap bitmap = captureView(this.viewPager);
        if (bitmap == null || bitmap.getByteCount() == 0) {
            application.logAction("WARN/ImageShareImage/InvalidBitmap");
            return;
        }
        application.logAction("ACTION/ImageShareImage");
        String appName = application.getSetting("NAME");
        if (appName == null) appName = "";
        String shareBody = application.getSetting("SHARE.ImageMessageBody");
        if (shareBody == null) shareBody = "";
        String appUrl = application.getSetting("SHARE.URL");
        if (appUrl == null) appUrl = "";
        // Fills the placeholders in the body, so "Get NAME at APPURL" takes the app name and the
        // store URL from settings.
        shareBody = shareBody.replace("NAME", appName).replace("APPURL", appUrl);
        String shareSubject = application.getSetting("SHARE.ImageMessageSubject");
        try {
            String fileNameWithExt = fileName + ".jpg";
            File cacheDirectory = new File(getCacheDir(), "images");
            cacheDirectory.mkdirs();

            // Before writing, files in cache/images older than one hour (3,600,000 ms) are
            // deleted, and newer files are kept.
            long staleLimit = 3600000;
            if (staleLimit > 0) {
                // clean up old images
                long lastModAllowed = System.currentTimeMillis() - staleLimit;

                if (cacheDirectory.isDirectory()) {
                    for (File cachedFile : cacheDirectory.listFiles()) {
                        if (cachedFile.isFile()) {
                            long lastModified = cachedFile.lastModified();
                            if (lastModified >= lastModAllowed) {
                                continue;
                            }
                            cachedFile.delete();
                        }
                    }
                }
            }

            // Writes a JPEG at quality 90; sharing the same base again overwrites the same file.
            FileOutputStream outputStream = new FileOutputStream(cacheDirectory + "/" + fileNameWithExt);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.close();
            File imagePath = new File(getCacheDir(), "images");
            File newFile = new File(imagePath, fileNameWithExt);
            // The authority is the package name plus ".fileprovider", and it has to match a
            // provider declared for that package; the read flag lets the receiving app open the
            // URI.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", newFile);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            if (shareSubject != null) shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            if (shareBody != null) shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(shareIntent, "Share image"));
        } catch (IOException e) { e.printStackTrace(); }
    }

    public void showTopicsFragment() {
        this.topicsContainer = (FrameLayout)findViewById(R.id.topics_fragment);
        this.topicsContainer.setVisibility(View.VISIBLE);
        // Each call makes a new CategoriesFragment that replaces any earlier one in the container;
        // back hides the container.
        this.topicsFragment = new CategoriesFragment();
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.topics_fragment, this.topicsFragment);
        ft.commit();
    }

    public final HashMap<String,String> toQuoteMap(JSONObject jo) {
        // A null object gives null instead of a map. getString turns numeric values into strings,
        // and a missing key is skipped.
        if (jo == null) return null;
        HashMap<String,String> quoteMap = new HashMap<>();
        for (String key : quoteFieldNames) {
            try { quoteMap.put(key, jo.getString(key)); } catch (Exception e) {}
        }
        return quoteMap;
    }

    /**
     * Posted to the main looper, so the loader thread can call it. A full refresh swaps in the
     * current quoteList, while a partial one restores the page the user was on.
     */
    public void refreshAdapter(final boolean isFullRefresh) {
        // rebind the adapter on the main thread, keeping the position unless fully refreshed
        Runnable doUpdateAdapter = new Runnable() {
            public void run() {
                try {
                int offset = viewPager.getCurrentItem();

                    if (isFullRefresh) {
                        pagerAdapter.quotes = quoteList;
                    }
                    pagerAdapter.notifyDataSetChanged();

                // Detaching and reattaching the adapter makes the pager rebuild every page,
                // including the offscreen ones.
                viewPager.setAdapter(null);
                viewPager.setAdapter(pagerAdapter);
                if (!isFullRefresh) viewPager.setCurrentItem(offset, false);
                } catch (Exception e) { e.printStackTrace(); application.logAction("WARN/QuotesAdapterRefreshError/"+e.toString()); }
            }
        };

        new Handler(Looper.getMainLooper()).post(doUpdateAdapter);
    }

    public void loadCategory(final String category, String catTitle, final int batchIndex) {
        // The category, load time, title and toggle label are set on the calling thread before the
        // fetch starts, so they change even if the fetch fails.
        this.currentCategory = category;
        this.categoryLoadTime = application.currentTimeSeconds();
        if (catTitle == null) catTitle = this.getTitle(category);
        ((TextView)findViewById(R.id.t_category_name)).setText(catTitle);
        if (this.currentCategory!=null && this.currentCategory.equals("New")) {
            this.categoryLabel.setText("Popular");
            this.categoryIcon.setImageResource(R.drawable.quotes_star_white);
        } else {
            this.categoryLabel.setText("New");
            this.categoryIcon.setImageResource(R.drawable.quotes_access_time_white);
        }
        Thread th = null;
        try {
            final QuotesActivity self = this;
            th = new Thread(new Runnable() {
                public void run() {
                self.showLoadingScreen();
                boolean openedToCategory = false;

                // Stripping "-pro" and "-android" makes the free and pro variants share files:
                // "quotes-android" and "quotes-pro-android" both hash "quotes", and the first 8
                // hex characters go into the path, "/New.js.<8 chars>.gz".
                String selectedCacheID = MainApplication.md5Hex(application.configName.replace("-pro","").replace("-android", ""));
                String nestedCacheJs = "/" + category + ".js." + selectedCacheID.substring(0,8) + ".gz";
                boolean isFavorites = category.equals("Favorites");
                if (isFavorites) {
                    quoteArray = getFavorites();
                    // Empty favorites become a single system page with instructions, which
                    // isLocked keeps from being saved or shared.
                    if (quoteArray.length() == 0) {
                        JSONObject jo = new JSONObject();
                        JSONArray quotes = null;
                        try {
                            jo.put("quote_text", "Nothing here yet!\n\nAdd to your Favorites by tapping ❤️ on a quote you like");
                            jo.put("quote_font", "Arial Rounded MT Bold");
                            jo.put("quote_font_size", "medium");
                            jo.put("quote_system", "1");
                            jo.put("quote_font_color", "#ffffff");
                            quotes = new JSONArray();
                            quotes.put(jo);
                        } catch (Exception e) {}
                        quoteArray = quotes;
                    }
                    openedToCategory = true;
                } else {
                    cdnBaseUrl = application.getSetting("CDN.URL");
                    categoryJson = application.fetchJson(cdnBaseUrl + nestedCacheJs, 2, 0);
                    if (categoryJson == null) {
                        String cdnAltBaseUrl = application.getSetting("CDN.URL2");
                        if (cdnAltBaseUrl != null) {
                            categoryJson = application.fetchJson(cdnAltBaseUrl + nestedCacheJs, 2, 0);
                            if (categoryJson != null) {
                                cdnBaseUrl = cdnAltBaseUrl;
                            }
                        }
                    }
                    if (categoryJson == null) {
                        openedToCategory = false;
                    } else {
                        JSONArray quotes = categoryJson.optJSONArray("Images");
                        // The filter applies only when GALLERY.PublishDateFilter is 1. A quote
                        // with an empty "pub" is always kept; any other is kept when today's date
                        // string compares greater than or equal to its pub string.
                        boolean applyDate = (application.getIntSetting("GALLERY.PublishDateFilter") == 1);
                        if (applyDate) {
                            // keep quotes without a publish date or published up to today
                            String date = application.getTodayDate();
                            quoteArray = new JSONArray();
                            for (int i = 0; i <= quotes.length()-1; i++) {
                                JSONObject quote = quotes.optJSONObject(i);
                                if (quote != null) {
                                    String pubDate = quote.optString("pub");
                                    boolean validDate = (pubDate != null && pubDate.length() > 0);
                                    if (!validDate || date.compareTo(pubDate) >= 0) {
                                        quoteArray.put(quote);
                                    }
                                }
                            }
                        } else quoteArray = quotes;
                        openedToCategory = true;
                    }
                }

                if (openedToCategory) {
                    long appSeconds = application.getSecondsSinceStart();
                    // A banner is requested on the UI thread only once the app has run for more
                    // than 10 seconds and no ad is loaded.
                    if (appSeconds > 10 && !application.isAdLoaded())
                        runOnUiThread(new RequestBannerTask(QuotesActivity.this, QuotesActivity.this));
                    maybeShowPopup();
                    // The pages are built in a new list that replaces quoteList only when full, and
                    // the adapter takes it on the main thread.
                    ArrayList<HashMap<String, String>> newQuoteList = new ArrayList<>();
                    int i = 0;
                    try {
                        // The intro page is added only for positive age under 10 and only when the
                        // Quotes.NewUserOnce counter returns 0; introOffset then shifts the free
                        // limit by one.
                        boolean showStartQuote = (application.getPositiveAge() < 10 && application.incrementCounter("Quotes.NewUserOnce") == 0);
                        if (showStartQuote) {
                            JSONObject jo = createIntroQuote();
                            introOffset = 1;
                            // insert new quote
                            JSONArray pagesWithIntro = new JSONArray();
                            pagesWithIntro.put(0,jo);
                            int j = 0;
                            // Every fetched page moves up one index behind the intro at index 0.
                            for (i = 0; i < quoteArray.length(); i++) {
                                jo = quoteArray.getJSONObject(i);
                                j++;
                                pagesWithIntro.put(j,jo);
                            }
                            quoteArray = pagesWithIntro;
                        } else introOffset = 0;
                    } catch (Exception e) {}

                    try {
                        i = 0;
                        int jsonLen = quoteArray.length();
                        // The new list is assigned only after every page converts; an exception
                        // partway through leaves quoteList and the adapter as they were.
                        while (quoteArray != null && i < jsonLen) {
                            HashMap<String, String> quoteMap = toQuoteMap(quoteArray.getJSONObject(i));
                            newQuoteList.add(i, quoteMap);
                            i++;
                        }
                        quoteList = newQuoteList;
                        refreshAdapter(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The loading screen stays 3 seconds during the first 5 seconds of a run when
                    // no ad is loaded and the app was installed more than 10 seconds ago, and 0.5
                    // seconds otherwise.
                    int sleepTime = (application.getSecondsSinceStart() <= 5 && !application.isAdLoaded() && application.getSecondsSinceInstall() > 10) ? 3000 : 500;
                    try {
                    Thread.sleep(sleepTime);
                    } catch (Exception e) {}

                    self.loadingScreen.dismissSafely();

                } else {
                    // With no category data, the error screen shows for 3 seconds and then both
                    // screens are dismissed.
                    application.logAction("WARN/galleryStart/NoRemoteCategory");
                    showErrorScreen();
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {}

                    self.loadingScreen.dismissSafely();
                    self.errorScreen.dismissSafely();
                }

                }});
            th.start();

        } catch (Exception e) { e.printStackTrace(); }
    }

}
