/*
 * Shows one image category as a paged grid of thumbnails, plus a full-screen popup viewer for
 * single images. onCreate reads settings and the intent's category, and onPostCreate starts
 * GalleryLoadTask. That task builds the images array off the main thread: locally for Favorites,
 * otherwise from a CDN JSON file with an optional backup host and an optional publish-date filter.
 * Its onPostExecute sizes the four-cell grid and calls showPage. Swipes go through
 * GalleryGestureListener, which turns pages with shiftPage while no popup is open and steps images
 * with showImage while one is. pageIndex, imageIndex and popupWindow are the shared state that
 * closePopup reconciles when the viewer closes.
 */
package com.zalvonex.collection;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvonex.main.BaseActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import app.collection.ui.AboutClickListener;
import app.collection.ui.EventTracker;
import app.collection.ui.FavoriteToggleClickListener;
import app.collection.ui.GalleryNoopClickListener;
import app.collection.ui.PopupCloseClickListener;
import app.collection.ui.GalleryScrollTouchListener;
import app.collection.ui.GalleryTouchListener;
import app.collection.ui.ImageLoadTask;
import app.collection.ui.ImageMoreClickListener;
import app.collection.ui.ImageSaveClickListener;
import app.collection.ui.ImageShareClickListener;
import app.collection.ui.ImageToggleClickListener;

import app.gallery.net.LoadPopupAdTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionGalleryActivity extends BaseActivity {

	public TextView headerText, popupStatusText, popupNoticeText;
	public ImageView[] thumbnailViews;
	public TableRow[] thumbnailRows;
	/**
	 * The JSON item currently drawn in each grid cell; a slot is null when that position could not
	 * be read as an object.
	 */
	public JSONObject[] thumbnailData;
	public ProgressBar progressBar; 
	public View popupView; 
	public PopupWindow popupWindow; 
	/**
	 * pageIndex is the page to display, while shownPageIndex is the page showPage last drew, so
	 * closePopup can tell whether popup swipes moved to another page. previousImageIndex and
	 * imageIndex give the direction that showImage preloads in.
	 */
	public int pageIndex, shownPageIndex, imageIndex, previousImageIndex, wallpaperHeight, categoryLimit;
	public int thumbnailsPerPage;
	/**
	 * hasNextPage and hasPreviousPage are recomputed by each showPage call and gate the
	 * page-turning swipes in grid mode.
	 */
	public boolean hasNextPage, hasPreviousPage, fullScreen, wallpaperMode;
	/**
	 * Stays null until GalleryLoadTask succeeds; a null after loading makes onPostExecute leave
	 * the activity.
	 */
	public JSONArray images;
	public GestureDetector gestureDetector;
	public String category, categoryDisplay, remoteImagePattern, cdnUrl;
	public WallpaperManager wallpaperManager;
	public JSONObject categoryJson; 

	@Override
	public void setupLayout(TableLayout layout) {
		super.setupLayout(layout);
	}

	@Override
	public void refreshLayout() {
		super.refreshLayout();
	}

	/* Loads the settings needed to present the gallery page. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		exitAdsEnabled 		= true;
		pageIndex 			= 0;

		cdnUrl = application.getSetting("CDN.URL");

		Bundle extras = getIntent().getExtras(); 
		// Without extras, category stays null, so GalleryLoadTask leaves images null and
		// onPostExecute backs out. categoryLimit also stays 0, which isPastLimit treats as no
		// limit.
		if (extras == null) return; 

		fullScreen		= application.getIntSetting("GALLERY.FullScreen") == 1;
		wallpaperMode 	= application.getIntSetting("GALLERY.Wallpaper") == 1;

		// Regular expression for which images can be retrieved from remote locations.
		remoteImagePattern = application.getSetting("GALLERY.RemoteImageMatch");
		if (remoteImagePattern == null) {
			remoteImagePattern  = "^https?://.*(tumblr\\.com|flickr\\.com|pinterest\\.com|pinimg\\.com|fbcdn|igcdn|i\\.imgur\\.com|instagram\\.com).*$";
		}

		if (wallpaperMode) {
			try {
				wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
				wallpaperHeight = wallpaperManager.getDesiredMinimumHeight();
			} catch (Exception e) { e.printStackTrace(); }
		}
		// Also covers wallpaper mode being off or the lookup failing, because wallpaperHeight then
		// stays 0. buildImageUrl uses this value as the width when it picks a wallpaper size.
		if (wallpaperHeight <= 0) {
			// Fall back to the screen height
			wallpaperHeight = application.screenHeight;
		}

		// CATEGORY
		category = extras.getString("category"); 
		if (category != null) {
			categoryDisplay = extras.getString("categoryDisplay"); 

			if (categoryDisplay == null || categoryDisplay.length() == 0) {
				categoryDisplay = category;
			}

			setContentView(R.layout.gallery_loading);
		} 

		boolean isAdLoaded = application.isAdLoaded();
		// The limit applies only when both the ad check and the install-date check return false. A
		// missing or non-positive setting gives 20 images; every other case gets 100000.
		if (!isAdLoaded && application.isInstallDateBefore("FEATURE.GalleryUnlimitedDate") == false) {
			int configCategoryLimit	= application.getIntSetting("FEATURE.GalleryViewCategoryLimit");
			if (configCategoryLimit <= 0) {
				configCategoryLimit = 20;
			}
			categoryLimit	= configCategoryLimit;
		} else {
			categoryLimit = 100000;
		}

		if (!application.isAdLoaded()) {
			// The popup ad is loaded on a plain background thread and only while the ad check
			// reports nothing loaded.
			new Thread(new LoadPopupAdTask(this, this)).start();
		}

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Load the gallery on a background thread.
		new GalleryLoadTask().execute();
	}

	// Async Task Gallery Loader
	public class GalleryLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params)
		{
			// The "Favorites" category is built locally by getFavorites(); every other category is
			// fetched as JSON from the CDN. With no category given, images stays null.
			if (category == null) {
				return(null);
			}
			if (category.equals("Favorites")) {
				images = getFavorites();
			} else {

				String cdnDirectoryPrefix = application.getSetting("CDN.DirectoryPrefix");
				if (cdnDirectoryPrefix == null) {
					cdnDirectoryPrefix = "";
				}

				// Load Category
				categoryJson = application.fetchJson(cdnUrl + "/" + cdnDirectoryPrefix + category + ".js", 2, 0);

				// Load Category - If not at the primary location check the fallback location.
				if (categoryJson == null) {
					// On success the backup host replaces cdnUrl for the rest of the activity, so
					// every thumbnail and image URL built later points at the host that served the
					// JSON.
					String backupCdnUrl = application.getSetting("CDN.URL2");
					if (backupCdnUrl != null) {
						categoryJson = application.fetchJson(backupCdnUrl + "/" + cdnDirectoryPrefix + category + ".js", 2, 0);
						if (categoryJson != null) {
							cdnUrl = backupCdnUrl;
						}
					}
				}

				if (categoryJson != null) {
					// Success - Use json
					JSONArray array = categoryJson.optJSONArray("Images");

					// With the filter on, an entry is kept when its "pub" string is empty or sorts
					// at or before today's string. The comparison is plain String order, so it
					// follows date order only when both use the same fixed-width form. Non-object
					// entries are dropped. With the filter off, the array is used as-is; a missing
					// "Images" key then leaves images null.
					int publishDateFilter = application.getIntSetting("GALLERY.PublishDateFilter");
					if(publishDateFilter == 1) {
						String today = application.getTodayDate();

						images = new JSONArray();
						for(int i = 0; i <= array.length() - 1; i++ ) {
							JSONObject image = array.optJSONObject(i);
							if (image != null) {
								// If publish date is empty, always display.
								String publishDate = image.optString("pub");
								if (publishDate != null && publishDate.length() > 0) {
									// There is a publish date.  Check it against the today() date.
									int compareResult = today.compareTo(publishDate);
									if (compareResult >= 0) {
										// Today is on or after publish date.
										// Show this image.
										images.put(image);
									}
								} else {
									// No publish date. 
									images.put(image);
								}
							}
						}
					} else {
						images = array;
					}
				}

			}
			return(null);
		}

		@Override
		public void onPostExecute(Void result)
		{
			// No popup exists yet, so onBackPressed goes straight to the base class and leaves the
			// gallery.
			if (images == null) {
				onBackPressed(); 
			} else {
				// SUCCESS GALLERY LOADED

				// Set up the gallery layout
				thumbnailsPerPage = 4;
				setContentView(R.layout.gallery4_hd);

				loadBanner((TableLayout) findViewById(R.id.gallery_adview));

				// Display the thumbnails
				headerText = (TextView) findViewById(R.id.gallery_header_left);
				application.scaleTextSize(headerText);

				TextView headerRight = (TextView) findViewById(R.id.gallery_header_instructions);
				int timeSinceInstall = application.getSecondsSinceInstall();
				// The swipe instructions are hidden once more than 86400 seconds (one day) have
				// passed since install.
				if (timeSinceInstall > 86400) {
					headerRight.setVisibility(View.GONE);
				}

				thumbnailViews = new ImageView[thumbnailsPerPage];
				thumbnailRows = new TableRow[thumbnailsPerPage];
				thumbnailData = new JSONObject[thumbnailsPerPage];

				thumbnailViews[0] = (ImageView) findViewById(R.id.gallery_image_0);
				thumbnailViews[1] = (ImageView) findViewById(R.id.gallery_image_1);
				thumbnailViews[2] = (ImageView) findViewById(R.id.gallery_image_2);
				thumbnailViews[3] = (ImageView) findViewById(R.id.gallery_image_3);

				thumbnailRows[0] = (TableRow) findViewById(R.id.gallery_cell_0);
				thumbnailRows[1] = (TableRow) findViewById(R.id.gallery_cell_1);
				thumbnailRows[2] = (TableRow) findViewById(R.id.gallery_cell_2);
				thumbnailRows[3] = (TableRow) findViewById(R.id.gallery_cell_3);


				if (thumbnailsPerPage >= 6) {
					thumbnailViews[4] = (ImageView) findViewById(R.id.gallery_image_4);
					thumbnailViews[5] = (ImageView) findViewById(R.id.gallery_image_5);

					thumbnailRows[4] = (TableRow) findViewById(R.id.gallery_cell_4);
					thumbnailRows[5] = (TableRow) findViewById(R.id.gallery_cell_5);
				}

				int height  = application.screenHeight;
				int width   = application.screenWidth;

				// Two columns and two rows share the screen after margins. For example, 1080x1920
				// with density 3 and no ads gives width (1080 - 108) / 2 = 486 and height
				// (1920 - 390) / 2 = 765.
				width 				= (int) (width - 36 * application.density); 

				int newHeight	= (int) (height - 130 * application.density);

				// The banner height is subtracted only when ads are shown; xlarge screens lose a
				// further 100 dp.
				if (shouldShowAds()) {
					newHeight -= getBannerHeight();
					String screenSize 	= application.screenSize;
					if (screenSize != null && screenSize.equals("xlarge")) {
						newHeight -= (100 * application.density);
					}
				}

				if (application.isLargeScreen()) {
					// Make the thumbnails smaller for large screens so that they dont vertical scroll
					newHeight -= (60 * application.density);
				}

				// Halving turns the usable area into one cell of the two-by-two grid.
				width = width/2;
				newHeight = newHeight/2;

				for (int i = 0; i < thumbnailsPerPage; i++) {
					// height = per row
					thumbnailViews[i].setMinimumHeight(newHeight);
					thumbnailViews[i].setMinimumWidth(width);

					thumbnailViews[i].setMaxHeight(newHeight);
					thumbnailViews[i].setMaxWidth(width);

					TableRow parentView = (TableRow) thumbnailViews[i].getParent();
					// The parent row gets the same cell size so that the table lays the cells out
					// at that size.
					parentView.setLayoutParams(new TableRow.LayoutParams(width, newHeight));
				}

				// onTouchEvent forwards touches only once this detector exists, so swipes do
				// nothing while loading.
				gestureDetector = new GestureDetector(CollectionGalleryActivity.this, new GalleryGestureListener()); 
				showPage();

				requestStoragePermission();
			}
		}
	}

	// Gesture Detection
	public class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Distances are e1 minus e2, so a move of more than 50 px left or more than 100 px up
			// means next, and the mirror image means previous. For example, e1.x = 400 and e2.x =
			// 300 gives 100 > 50, which means next. Flings below both thresholds fall through to
			// the final return true.
			try {
				if (popupWindow == null) {
					if (e1.getX() - e2.getX() > 50 || e1.getY() - e2.getY() > 100) {
						if (hasNextPage) {
							shiftPage(CollectionGalleryActivity.this, 1);
						}
						// The fling is consumed even when there is no next page to show.
						return true;
					} else if (e1.getX() - e2.getX() < -50 || e1.getY() - e2.getY() < -100) {
						if (hasPreviousPage) {
							shiftPage(CollectionGalleryActivity.this, -1);
						}
						return true;
					}
				} else {
					if (e1.getX() - e2.getX() > 50 || e1.getY() - e2.getY() > 100) {
						// next img, wrapping around to the first one
						if (imageIndex + 1 < images.length()) {
							int nextIndex = imageIndex + 1;
							if (showImage(nextIndex) == true) {
								// pageIndex follows the image's page so that closePopup can redraw
								// the grid on that page. When showImage refuses (an unreadable
								// item or the limit), pageIndex is left unchanged.
								pageIndex = pageOf(nextIndex);
							}
						} else {
							// Swiping past the last image wraps to the first one, whereas swiping
							// back from index 0 does nothing.
							if (showImage(0) == true) {
								pageIndex = 0;
							}
						} 
						return true;
					} else if (e1.getX() - e2.getX() < -50 || e1.getY() - e2.getY() < -100) {
						// Previous Image
						if (imageIndex > 0) {
							int previousIndex = imageIndex - 1;
							if (showImage(previousIndex) == true) {
								pageIndex = pageOf(previousIndex);
							}
						}
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {

			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) { 
			// nothing 
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		} else {
			// gestureDetector is not created until the gallery has loaded.
			return false;
		}
	}

	/**
	 * Gives the zero-based page of a zero-based image index. With 4 per page, index 9 gives
	 * floor(9 / 4.0) = 2, which is the third page.
	 */
	public final int pageOf(int imageIndex) {
		return (int) Math.floor((imageIndex + 0) / ((thumbnailsPerPage) * 1.0));
	}

	@Override
	public void onPause() {
		// When the inherited exiting flag is set, ownScreenLaunched is marked before the base
		// class handles the pause.
		if (exiting == true) {
			ownScreenLaunched = true;
		}

		super.onPause();
	}

	@Override 
	public void onResume() {
		super.onResume(); 
	}

	@Override 
	public void onBackPressed() {
		// Back closes an open popup first; only with no popup does the activity itself go back.
		try {
			if (popupWindow != null) {
				closePopup(); 
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	@Override 
	public void onDestroy() {
		super.onDestroy(); 
	}

	/**
	 * Draws page pageIndex into the grid: it records shownPageIndex, updates the header and page
	 * flags, starts one thumbnail load per cell, and wires each cell's swipe and tap. It needs
	 * images, headerText and the thumbnail arrays, so it can only run after onPostExecute has set
	 * them up.
	 */
	public final void showPage()
	{
		// An empty array, or a first entry that is not an object, stops the method before anything
		// is drawn.
		if (images.optJSONObject(0) == null) {
			return; // failed loading json 
		}

		application.logAction("ACTION/ShowPage"); 

		shownPageIndex = pageIndex; 

		// Update text with current page
		hasNextPage 	= false;
		hasPreviousPage = pageIndex > 0;

		// For example, 9 images at 4 per page gives ceil(2.25) = 3 pages, so page index 1 shows
		// "(2/3)".
		int totalPages	= (int) Math.ceil(images.length() / ((thumbnailsPerPage) * 1.0));
		headerText.setText(" " + categoryDisplay + " (" + (pageIndex + 1) + "/" + totalPages + ")");

		// Prepare the thumbnail URIs
		int startIndex 	= pageIndex * thumbnailsPerPage;
		int endIndex 	= 0;
		for (int i = 0; i < thumbnailsPerPage; i++) { 
			endIndex = (startIndex + i);

			// Reset the thumbnail view image
			thumbnailViews[i].setVisibility(View.INVISIBLE);
			thumbnailRows[i].setVisibility(View.INVISIBLE); 

			if (i < images.length()) {						
				JSONObject item = images.optJSONObject(endIndex); 
				thumbnailData[i] = item;

				if (item == null) {
					// Error reading JSON
					continue;
				}

				String idOrFilename = item.optString("base"); 

				if (idOrFilename != null) {
					thumbnailViews[i].setVisibility(View.VISIBLE);
					thumbnailRows[i].setVisibility(View.VISIBLE);

					String thumbnailUrl;
					// Wallpaper mode uses buildImageUrl's 320 thumbnail. Otherwise the URL is
					// cdnUrl/base_tn0.jpg, the same as buildImageUrl's plain thumbnail.
					if (wallpaperMode) {
						thumbnailUrl = buildImageUrl(idOrFilename, true);
					} else {
						thumbnailUrl = new StringBuilder(cdnUrl).append("/").append(idOrFilename).append("_tn0.jpg").toString(); 
					}


					ImageLoadTask loader = new ImageLoadTask(thumbnailViews[i], application, this, null, false);

					loader.startLoad(thumbnailUrl);

					// Touches on a cell go to the gesture detector so that swipes starting on a
					// thumbnail still turn pages. A false return lets the click listener below
					// handle ordinary taps.
					thumbnailViews[i].setOnTouchListener(new View.OnTouchListener() { 
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							if (gestureDetector.onTouchEvent(event)) {
								return true;
							}
							return false;
						}
					}); 

					// Open the full screen image on Click 
					final int indexNumber = endIndex;  
					thumbnailViews[i].setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View v) {
							showImage(indexNumber);
						} 
					}); 
				}
			}
		}
		// After the loop, endIndex is the page's last slot, startIndex + 3. For example, page 1
		// ends at index 7: with 9 images, 8 < 9 sets hasNextPage, but with 8 images it stays
		// false.
		if (endIndex + 1 < images.length()) {
			hasNextPage = true;
		}

		application.logAction(category + "/page/" + pageIndex);

		if (application.isAdLoaded()) {
			hideBanner();
		}
	} 

	/**
	 * Opens or refreshes the popup for the image at indexNumber. It returns false when the item
	 * cannot be read, or when it lies past the category limit, in which case the purchase screen
	 * is offered first. One popup is reused across swipes; the call that inflates it sets
	 * initPopup so the swipe hint appears only on first open.
	 */
	public final boolean showImage(final int indexNumber) {
		JSONObject item = images.optJSONObject(indexNumber); 

		if (item == null) {
			// Failed reading JSON
			return false;
		}

		if (isPastLimit(indexNumber)) {
			if (application.adManager != null) {
				application.adManager.showPurchaseScreen(this, "CategoryLimit");
			}
			return false;
		}

		String idOrFilename = item.optString("base");
		if (idOrFilename != null) {

			application.logAction("ACTION/ShowImage");

			boolean initPopup = false;

			// Both indices are updated before loading, because the preload step below picks its
			// direction by comparing them.
			previousImageIndex 	= imageIndex;
			imageIndex			= indexNumber;
			// A null here means this call builds the popup and shows the swipe hint.
			if (this.popupWindow == null) {
				LayoutInflater layoutInflater 	= (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE); 
				popupView 						= layoutInflater.inflate(R.layout.view_image_hd, null); 
				this.popupWindow	    		= new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				popupStatusText		= (TextView) popupView.findViewById(R.id.popup_status); 
				popupNoticeText		= (TextView) popupView.findViewById(R.id.popup_notice);
				application.scaleTextSize(popupStatusText);
				application.scaleTextSize(popupNoticeText);

				initPopup			= true;

			}
			this.popupWindow.setContentView(popupView); 

			View baseView                   	= findViewById(R.id.gallery_main);
			final ImageView popupImageView		= (ImageView) popupView.findViewById(R.id.popup_image_view); 

			try {
				progressBar						= (ProgressBar) popupView.findViewById(R.id.popup_progress);
				progressBar.setVisibility(View.VISIBLE); 
			} catch (Exception e) {
				e.printStackTrace();
			}

			TableLayout popupMain			= (TableLayout) popupView.findViewById(R.id.popup_main);

			// When a banner exists, the popup is shortened by the banner height so the banner
			// stays visible. The banner turns black here, and closePopup sets it back to
			// transparent.
			View bannerLayoutView = getBannerView();
			if (bannerLayoutView != null) {
				int height  = findViewById(R.id.gallery_main).getHeight();

				this.popupWindow.setHeight(height - getBannerHeight());

				bannerLayoutView.setBackgroundColor(Color.BLACK);
			}


			//Add background drawable
			popupMain.setBackgroundResource(R.drawable.background);

			int artistMessageLines	= application.getIntSetting("GALLERY.ArtistMessageLines");

			String largeImageUrl 		= buildImageUrl(idOrFilename, false);
			String fullImageUrl = cdnUrl + "/" + idOrFilename + ".jpg"; 

			String thumbnailUrl	= buildImageUrl(idOrFilename, true);

			// The screen size is clamped to at least 310 px high and 320 px wide before padding is
			// taken off.
			int threshold 		= 310;
			int targetHeight 	= application.screenHeight;
			if (targetHeight <= threshold) { targetHeight = threshold; }
			int targetWidth 	= application.screenWidth;
			if (targetWidth <= 320) { targetWidth = 320; }


			float textScale 	= application.density;
			if (textScale < 0.01) {
				// Fall back if the text scale is not set.
				textScale = 1;
			}

			// For example, 1080x1920 at density 3 on a normal screen, with no banner and 3 artist
			// message lines, gives width 1080 - 60 = 1020 and height 1920 - 300 - 150 = 1470.
			targetWidth                 = (int) (targetWidth - 2* 10 * textScale); // padding
			targetHeight                = (int) (targetHeight - 2* 50 * textScale); // padding


			boolean tabletMode = application.isLargeScreen();
			if (tabletMode) {
				targetHeight                = (int) (targetHeight - 60 * application.density); // padding

				if (application.screenSize.equals("xlarge")) {
					// x-large tablet
					targetHeight                = (int) (targetHeight - 60 * application.density); // padding
				}
			}
			// Here the banner height is taken off in every case, whether or not a banner view
			// exists.
			targetHeight                = targetHeight - getBannerHeight();	

			// Make room for the comment/artist information
			if (artistMessageLines > 1) {
				targetHeight = (int) (targetHeight - ((artistMessageLines - 1) * 25 * textScale));
			}

			popupImageView.setMinimumHeight(targetHeight); 
			popupImageView.setMaxHeight(targetHeight); 
			popupImageView.setMaxWidth(targetWidth);
			popupImageView.setMinimumWidth(targetWidth);

			// Add layout parameters to add margins around image
			popupImageView.setLayoutParams(new TableRow.LayoutParams(targetWidth, targetHeight));

			// Use an already loaded large image if there is one, else the thumbnail.
			Bitmap initImage = (Bitmap) application.bitmapCache.get(largeImageUrl);
			if (initImage == null) {
				initImage = (Bitmap) application.bitmapCache.get(thumbnailUrl);
			}

			// The cached large image or thumbnail is handed to the loader as its starting bitmap;
			// with neither cached it gets null.
			ImageLoadTask loader = new ImageLoadTask(popupImageView, application, this, initImage, true);

			// In full-screen mode the loader is given popupMain as its root layout and the image
			// view starts hidden.
			if (fullScreen) {
				loader.rootLayout = popupMain;
				popupImageView.setVisibility(View.GONE);
			}

			if (application.actionBarColor != 0) {
				TableLayout actionbar	= (TableLayout) popupView.findViewById(R.id.view_action_bar);
				actionbar.setBackgroundColor(application.actionBarColor);
			}

			try {
				// "img" is used only when it starts with http or https and also matches
				// remoteImagePattern as a whole, because String.matches anchors both ends.
				// Anything else falls back to the CDN large image.
				String remoteImageUrl 				= item.optString("img");
				if (remoteImageUrl != null && remoteImageUrl.matches("^https?:.*$") && remoteImageUrl.matches(remoteImagePattern)) {
					// Remote image allowed
				} else {
					remoteImageUrl = null;
				}

				if (remoteImageUrl != null) {
					loader.startLoad(remoteImageUrl);
				} else {
					loader.startLoad(largeImageUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Moving forward, or reopening the same index, preloads the next image; moving
			// backward preloads the previous one. preloadImage wraps indices that fall outside the
			// list.
			if (previousImageIndex <= imageIndex) {
				preloadImage(imageIndex + 1);
			} else {
				preloadImage(imageIndex - 1);
			}

			// These listeners are rebound on every call so that they capture this image's item and
			// loader, not those of the previous image.
			popupImageView.setOnClickListener(new ImageMoreClickListener(this, CollectionGalleryActivity.this, popupImageView, item));
			popupView.setOnClickListener(new ImageToggleClickListener(this, CollectionGalleryActivity.this, popupImageView, item));
			popupView.setOnTouchListener(new GalleryTouchListener(this));
			popupImageView.setOnTouchListener(new GalleryScrollTouchListener(this));

			// Close the image view button
			ImageView swipeClose 			= (ImageView) popupView.findViewById(R.id.i_action_cancel); 
			swipeClose.setOnClickListener(new PopupCloseClickListener(this, CollectionGalleryActivity.this));

			// Share Image
			ImageView shareImage		= (ImageView) popupView.findViewById(R.id.i_action_share);
			shareImage.setOnClickListener(new ImageShareClickListener(this, loader, fullImageUrl, item, CollectionGalleryActivity.this));

			// Artist Info
			ImageView artistInfo		= (ImageView) popupView.findViewById(R.id.i_action_about);

			String artistMessage 	= application.getSetting("GALLERY.ArtistMessage");
			if (artistMessage == null) {
				artistMessage = "";
			}

			// The about action is offered only when a GALLERY.ArtistMessage template is
			// configured; otherwise its icon is hidden.
			if (artistMessage.length() > 0) {
				artistInfo.setOnClickListener(new AboutClickListener(this, item));
			} else {
				artistInfo.setVisibility(View.GONE);
			}

			// Save Image
			ImageView saveImage			= (ImageView) popupView.findViewById(R.id.i_action_save); 
			saveImage.setOnClickListener(new ImageSaveClickListener(this, loader, this, idOrFilename)); 

			// Add to Favorites
			ImageView addToFavorites	= (ImageView) popupView.findViewById(R.id.i_action_favorite);
			// The favorite icon starts in the marked or unmarked state to match this image.
			if (isFavorite(idOrFilename)) {
				addToFavorites.setImageResource(R.drawable.i_rating_important_marked); 
			} else {
				addToFavorites.setImageResource(R.drawable.i_rating_important);
			}
			addToFavorites.setOnClickListener(new FavoriteToggleClickListener(this, CollectionGalleryActivity.this, idOrFilename, item, addToFavorites));

			String statusText;
			if (initPopup) {
				statusText = "< swipe left/right >"; 
			} else {
				statusText = " ";
			}

			if (artistMessageLines > 1) {

				popupStatusText.setLines(artistMessageLines);
				popupStatusText.setSingleLine(false);
			}

			// The caption is blanked and made non-clickable first, so a link set up for the
			// previous image does not carry over.
			resetCaption(this, popupStatusText); 

			if (application.getIntSetting("GALLERY.ArtistOnLoad") == 1) {
				String caption  = buildCaption(item);
				if (caption == null) {
					caption = "";
				}
				if (caption.length() > 0) {
					statusText = caption;
				}

				artistMessage = application.getSetting("GALLERY.ArtistMessage");
				// A template containing %U or %S gets the clickable caption. Otherwise the plain
				// text is shown: the caption when it is non-empty, else the hint or a blank.
				if (artistMessage != null && artistMessage.matches("^[\\s\\S]*%[US][\\s\\S]*$")) {
					setCaptionWithLink(popupStatusText, item);
				} else {
					popupStatusText.setText(statusText);
				}
			} else {
				popupStatusText.setText(statusText);
			}

			this.popupWindow.showAtLocation(baseView, Gravity.TOP, 0, 0);

			application.logAction(category + "/image/" + imageIndex);
		} 
		if (application.isAdLoaded()) {
			hideBanner();
		}
		return true;
	}

	/**
	 * Static so that the click listener classes can reset the same caption; the caption becomes a
	 * single space with a no-op click handler.
	 */
	public static void resetCaption(CollectionGalleryActivity activity, TextView textView){
		textView.setText(" ");
		textView.setOnClickListener(new GalleryNoopClickListener(activity));
		textView.setClickable(false); 
	}

	/**
	 * Fills the GALLERY.ArtistMessage template: %A is the artist, %S the shortened source URL, %U
	 * the full source URL and %L the license passed through mapLicense. The other placeholders are
	 * filled only when the template still has %U, %L or %S or the artist is non-empty; otherwise
	 * the caption stays empty. With no template, the caption is just the artist. For example, "By
	 * %A (%L)" with art "Painter" and an unmapped lic "cc" gives "By Painter (cc)". The result is
	 * trimmed.
	 */
	public final String buildCaption(JSONObject item){
		String caption = "";

		String artist = item.optString("art");
		String artistMessage	= application.getSetting("GALLERY.ArtistMessage");

		try{

			if (artistMessage != null && artistMessage.length() > 0){
				artistMessage = artistMessage.replace("%A",artist);

				if (artistMessage.matches("^[\\s\\S]*%[ULS][\\s\\S]*$") || artist.length() != 0){
					String license = item.optString("lic","");
					license = mapLicense(license);
					String url = item.optString("src");
					url = shortenUrl(url);
					artistMessage = artistMessage.replace("%S", url);
					url = item.optString("src");
					artistMessage = artistMessage.replace("%U", url);
					artistMessage = artistMessage.replace("%L", license);

					caption = artistMessage;
				}
			}else{
				//Default behavior 
				caption = artist;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return caption.trim();
	}

	/**
	 * Looks up GALLERY.ArtistLicenseMap.<license>; empty or unmapped codes are returned unchanged.
	 */
	public final String mapLicense(String license){
		if (license != null && license.length() > 0){
			String mappedLicense = application.getSetting("GALLERY.ArtistLicenseMap." + license);
			if (mappedLicense != null) 
				license = mappedLicense;
		}
		return license;
	}

	/**
	 * URLs longer than 40 characters keep their first 24 and last 14 characters around "...". A
	 * 50-character URL therefore becomes 24 + 3 + 14 = 41 characters; URLs of 40 characters or
	 * fewer are returned unchanged.
	 */
	public final String shortenUrl(String url){
		try{
			if (url != null && url.length() > 40) {
				url = url.replaceAll("^(.{24}).*(.{14})$","$1...$2");
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Outside wallpaper mode, the result is cdnUrl/id_tn0.jpg for a thumbnail and cdnUrl/id.jpg
	 * otherwise. In wallpaper mode, thumbnails are always the 320 size, and full images pick a
	 * size bucket from wallpaperHeight used as a width. For example, 1280 is at least 1200 but
	 * below 1700, giving cdnUrl/id_wfa_1600.jpg. Only full-size picks are tracked as events.
	 */
	public final String buildImageUrl(String idOrFilename, boolean thumbnail){
		if(idOrFilename == null){
			idOrFilename = "";
		}

		String url 		= cdnUrl + "/" + idOrFilename;

		if (wallpaperMode) {
			int wallpaperWidth 	= wallpaperHeight;

			if (wallpaperWidth == 0) {
				wallpaperWidth = 1138;
			}

			String wallpaperWidthDesc;
			if (thumbnail) {
				wallpaperWidthDesc = "320";
			} else {
				if (wallpaperWidth >= 1700) {
					wallpaperWidthDesc = "2000";
				} else if (wallpaperWidth >= 1200) {
					wallpaperWidthDesc = "1600";
				} else if (wallpaperWidth >= 900) {
					wallpaperWidthDesc = "1138";
				} else if (wallpaperWidth >= 560) {
					wallpaperWidthDesc = "800";
				} else {
					wallpaperWidthDesc = "480";
				}

				EventTracker.trackEvent("ACTION/WallpaperSize/", wallpaperWidthDesc, application);
			}

			return url + "_wfa_" + wallpaperWidthDesc + ".jpg";

		}
		if (thumbnail) {
			return url + "_tn0.jpg";
		}
		return url + ".jpg";
	}

	/**
	 * Static so that listeners can turn pages. It checks the first image of the target page
	 * against the limit unless FEATURE.GalleryViewCategoryUnlockPages is non-zero. For example,
	 * moving +1 from page 4 at 4 per page gives first index 20, which reaches a limit of 20. On
	 * refusal, pageIndex stays unchanged and false is returned.
	 */
	public static boolean shiftPage(CollectionGalleryActivity activity, int positions) {
		MainApplication application = activity.application;
		boolean hasPermission = true;
		int firstImageIndex = (activity.pageIndex + positions) * activity.thumbnailsPerPage;
		if (application.getIntSetting("FEATURE.GalleryViewCategoryUnlockPages") == 0 && activity.isPastLimit(firstImageIndex)) {
			if (activity.application.adManager != null) {
				activity.application.adManager.showPurchaseScreen(activity, "CategoryLimit");
			}
			hasPermission = false;
		} else {
			activity.pageIndex += positions;
			activity.showPage();
		}
		return hasPermission;
	}

	/**
	 * Returns true only when an ad manager exists, a limit is set, the index is at or beyond the
	 * limit and the ad check returns false. Indices are zero-based, so with a limit of 20, index
	 * 19 is allowed and index 20 is not.
	 */
	public final boolean isPastLimit(int imageIndex) {
		if (application.adManager == null) {
			return false;
		}

		if (categoryLimit == 0) {
			return false;
		}

		if (imageIndex >= categoryLimit) {		
			if (!application.isAdLoaded()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Wraps -1 to the last index and the list length to 0, then starts a load of the item's
	 * thumbnail URL into a detached ImageView. That URL is the same one showImage looks up in
	 * bitmapCache. It reads popupView when an action bar colour is set, so it is meant to run from
	 * showImage after the popup exists.
	 */
	public final void preloadImage(int imageIndex) {
		if (images == null) {
			return;
		}

		if (imageIndex < 0) {
			imageIndex = images.length() - 1;
		}

		if (imageIndex >= images.length()) {
			imageIndex = 0;
		}

		JSONObject imageItem = images.optJSONObject(imageIndex);
		if (imageItem == null) {
			return;
		}

		String id				= imageItem.optString("base");
		if (id == null) {
			return;
		}

		ImageView imageView		= new ImageView(this);
		String url				= buildImageUrl(id, true);

		ImageLoadTask loadTask	= new ImageLoadTask(imageView, application, this, null, false);

		if (application.actionBarColor != 0) {
			TableLayout actionbar	= (TableLayout) popupView.findViewById(R.id.view_action_bar);
			actionbar.setBackgroundColor(application.actionBarColor);
		}

		try {
			loadTask.startLoad(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the shortened source URL, or the full buildCaption text when the template has %U or
	 * %S. When "src" contains an http or https URL, the caption becomes clickable and opens that
	 * raw URL in a viewer. With no template configured, the method returns without changing
	 * anything.
	 */
	public final void setCaptionWithLink(TextView captionTextView, JSONObject item){

		String artistMessage = application.getSetting("GALLERY.ArtistMessage");

		if (artistMessage == null) {
			artistMessage = "";
		}

		if (artistMessage.length() == 0){
			return;
		}

		final String imageSource 	= item.optString("src");
		String link 				= shortenUrl(imageSource);

		if (artistMessage.matches("^[\\s\\S]*%[US][\\s\\S]*$")){
			link = buildCaption(item);
		}

		captionTextView.setText(link);

		if (imageSource.matches("^.*https?://.*$")) {
			captionTextView.setText(new SpannableString(link));
			captionTextView.setClickable(true);
			captionTextView.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					application.logAction("ACTION/AboutClick");
					Intent artistIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageSource));
					startActivity(artistIntent);
				}
			});
		}
	}

	/**
	 * For Favorites, the list is rebuilt and the grid redrawn on every close, so the grid shows
	 * the current favorites. Other categories redraw only when popup swipes moved pageIndex off
	 * the page last shown.
	 */
	public void closePopup() {
		if (popupWindow == null) {
			return;
		}
		if (category.equals("Favorites")) {
			try {
				images = getFavorites();
				showPage();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if( shownPageIndex != pageIndex){
				showPage();
			}
		}
		View bannerView = getBannerView();
		if (bannerView != null) {
			bannerView.setBackgroundColor(Color.TRANSPARENT);
		}
		popupWindow.dismiss();
		// Clearing popupWindow makes the next showImage inflate a fresh popup, and makes back
		// presses and flings act on the grid again.
		popupWindow	= null;
	}
}
