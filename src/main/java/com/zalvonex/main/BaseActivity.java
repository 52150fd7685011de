/*
 * Activity base class holding ad, popup, banner, favorites, image-loading, notification and
 * usage-log logic, with persistent state kept in application.prefs and counters kept on the shared
 * MainApplication object. Lifecycle hooks drive most of it. onCreate wires up prefs and dialogs,
 * onPause flags the pause and may upload the gzipped action log, onResume restarts the banner
 * refresh timer and deletes a temporary share file, and onBackPressed can put a local exit ad in
 * front of leaving. Ad work runs on background threads. initAds, guarded by initLock, must finish
 * before buildAdRequest is meaningful, and popupLock acts as a gate that later loads and shows
 * wait on until that setup ends. Remote values from getSetting and getIntSetting pick thresholds,
 * unit ids and texts throughout, and isAdLoaded() switches the ad, popup and banner paths off.
 */
package com.zalvonex.main;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.gallery.net.AttachBannerTask;
import app.gallery.net.AdInitListener;
import app.gallery.net.AppOpenAdLoader;
import app.gallery.net.BannerAdListener;
import app.gallery.net.LoadingDialog;
import app.gallery.net.PermissionResultCallback;
import app.gallery.net.PopupCounterResetTask;
import app.gallery.net.ShowDialogTask;
import app.gallery.net.UpgradePromoNoListener;
import app.gallery.net.UpgradePromoYesListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseActivity extends FragmentActivity {
	/**
	 * Process-wide MainApplication instance. It holds the prefs, the remote settings, the counters
	 * and the action log that these methods read and update.
	 */
	public MainApplication application;
	/**
	 * Set once a local exit ad dialog has been shown. The next back press then leaves directly
	 * instead of offering another ad.
	 */
	public boolean localAdShown;
	/**
	 * Only when this is true does onBackPressed consider showing a local ad before leaving.
	 */
	public boolean exitAdsEnabled;
	/**
	 * Marks that the next pause comes from opening one of the app's own screens, so onPause skips
	 * the log upload once. Both onPause and onResume clear it.
	 */
	public boolean ownScreenLaunched;
	public boolean exiting;
	/**
	 * True between onPause and onResume. The banner refresh thread exits when it sees it.
	 */
	public boolean paused;
	/**
	 * Set when banner or ad setup starts. While it is set and ads are not yet initialized,
	 * getBannerHeight briefly waits for the AdView to exist.
	 */
	public boolean adLoading;
	/**
	 * Becomes true once MobileAds.initialize has been called. initAds checks it both before and
	 * after taking initLock, so initialization happens at most once.
	 */
	public boolean adsInitialized;
	/**
	 * Loaded interstitial waiting to be shown. It is cleared when shown or when a load fails.
	 */
	public InterstitialAd interstitialAd;
	/**
	 * Binary semaphore that serializes the second adsInitialized check and the
	 * MobileAds.initialize call in initAds.
	 */
	public Semaphore initLock;
	/**
	 * Decided in initAds from the GDPR flags and read by buildAdRequest, so it only has meaning
	 * after initAds has run.
	 */
	public boolean personalizedAds;
	/**
	 * Counters of asset-cache hits and misses in loadBitmap. Every tenth of each is logged.
	 */
	public int cacheHits = 0;
	public int cacheMisses = 0;
	/**
	 * Binary semaphore held by loadPopupAd while ads initialize. The other ad paths acquire and
	 * release it at once, only to wait until that setup is done.
	 */
	public Semaphore popupLock;
	public AdView bannerAd;
	/**
	 * Limits startBannerTimer to one refresh thread. That thread clears the flag when it exits.
	 */
	public boolean bannerTimerActive;
	/**
	 * Second of the last banner request, or of the last moment the banner was seen hidden. The
	 * timer reloads once interval seconds have passed since this value.
	 */
	public int bannerLoadTime = 0;
	/**
	 * Pixel height set when the banner is built, scaled along with the banner. getBannerHeight
	 * returns it first whenever it is positive.
	 */
	public int bannerHeight;
	/**
	 * Content Uri of a temporary shared image. The next onResume deletes it and clears the field.
	 */
	public Uri tempShareUri;
	public LoadingDialog loadingScreen;
	public LoadingDialog errorScreen;
	/**
	 * Counts network loads in loadBitmap. Past 50 it triggers a background System.gc() request and
	 * restarts at 0.
	 */
	public int bitmapGcCounter;
	/**
	 * Registered only on Android 13 and up, the same versions on which checkNotificationPermission
	 * launches it.
	 */
	public ActivityResultLauncher<String> notificationPermissionLauncher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localAdShown = false;
		exitAdsEnabled = false;
		ownScreenLaunched = false;
		exiting = false;
		paused = false;
		adLoading = false;
		adsInitialized = false;
		// Both semaphores start with one permit, so each works as a mutex.
		initLock = new Semaphore(1);
		personalizedAds = false;
		popupLock = new Semaphore(1);
		bannerHeight = 0;
		tempShareUri = null;
		bitmapGcCounter = 0;
		application = (MainApplication) getApplicationContext();
		// Prefs and their editor live on the application object and are created by whichever
		// activity gets here first. Later activities reuse them.
		if(application.prefs == null) {
			application.prefs = PreferenceManager.getDefaultSharedPreferences(application);
		}
		if(application.prefsEditor == null) {
			application.prefsEditor = application.prefs.edit();
		}
		// Both dialogs are built up front, so showLoadingScreen and showErrorScreen only switch
		// between them.
		loadingScreen = new LoadingDialog(this, "", true);
		errorScreen = new LoadingDialog(this, "Network Error:\nTrouble connecting,\nplease launch\nthe app again.", false);

		// AndroidX requires registerForActivityResult before the activity is started. The
		// POST_NOTIFICATIONS launcher is therefore registered here, and only on API 33 and up,
		// where that permission exists.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			this.notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new PermissionResultCallback(this));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		application.logAction("app_configuration_changed");
	}

	/**
	 * Reads the Favorites pref as an object whose Images array holds one JSON object per favorite,
	 * keyed by its base field. A missing pref, unparsable text or a missing Images key all yield
	 * an empty array, so callers never receive null.
	 */
	public JSONArray getFavorites() {
		String favoritesPayload = "{ Images: [] }";
		if(application.prefs != null) {
			favoritesPayload = application.prefs.getString("Favorites", "{ Images: [] }");
		}
		JSONObject jsonObject = null;
		JSONArray imageArray = null;
		try {
			jsonObject = (JSONObject) new JSONTokener(favoritesPayload).nextValue();
			imageArray = jsonObject.getJSONArray("Images");
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(imageArray == null) {
			imageArray = new JSONArray();
		}
		return imageArray;
	}

	/**
	 * Linear scan of getFavorites for an entry whose base equals baseString. A null argument and
	 * entries that are not objects never match.
	 */
	public boolean isFavorite(String baseString) {
		if(baseString == null) {
			return false;
		}
		JSONArray favorites = getFavorites();
		for(int i = 0; i < favorites.length(); i++) {
			JSONObject favorite = favorites.optJSONObject(i);
			if(favorite == null) {
				continue;
			}
			String otherBaseString = favorite.optString("base");
			if(otherBaseString != null && baseString.equals(otherBaseString)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the favorites list without any entry whose base matches the given object. With
	 * insertFirst the object goes to index 0, ahead of the others. With insertFirst false it is
	 * not re-added, so the call removes that favorite. Example: stored [A, B, C] and saving B with
	 * insertFirst gives [B, A, C]; with false it gives [A, C].
	 */
	public void saveFavorite(JSONObject jsonObject, boolean insertFirst) {
		if(jsonObject == null) {
			return;
		}
		String baseString = jsonObject.optString("base");
		if(baseString == null) {
			return;
		}

		JSONArray favorites = getFavorites();
		JSONArray newFavorites = new JSONArray();
		int nextIndex = 0;
		if(insertFirst) {
			try {
				newFavorites.put(0, jsonObject);
			} catch(Exception e) {
				e.printStackTrace();
			}
			nextIndex++;
		}
		for(int i = 0; i < favorites.length(); i++) {
			JSONObject favorite = favorites.optJSONObject(i);
			if(favorite == null) {
				continue;
			}
			String otherBaseString = favorite.optString("base");
			if(otherBaseString == null) {
				continue;
			}
			if(baseString.equals(otherBaseString)) {
				continue;
			}
			try {
				newFavorites.put(nextIndex++, favorite);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Written back as text for getFavorites to parse with JSONTokener. Entries that were not
		// JSON objects are dropped by the loop above.
		String favoritesPayload = "{ Images = " + newFavorites + " }";
		application.prefsEditor.putString("Favorites", favoritesPayload);
		// commit writes synchronously, so a getFavorites call right after this sees the new list.
		application.prefsEditor.commit();
	}

	/**
	 * Reads the whole response body of a GET into memory in 4 KB chunks. Any exception, including
	 * the one getInputStream throws for an HTTP error status, makes it return null. The stream and
	 * connection are closed either way.
	 */
	public byte[] downloadBytes(String urlString) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		byte[] result = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			inputStream = connection.getInputStream();
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
			int n = 0;
			boolean done = false;
			while(!done) {
				// read may return 0 without the stream ending, so only -1 ends the loop and only
				// positive counts are written.
				n = inputStream.read(buffer);
				if(n == -1) {
					done = true;
				} else if(n > 0) {
					output.write(buffer, 0, n);
				}
			}
			result = output.toByteArray();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(inputStream != null) inputStream.close();
			} catch(IOException e) {

			}
			if(connection != null) connection.disconnect();
		}
		return result;
	}

	/**
	 * Lookup order: first the memory map application.bitmapCache keyed by URL, then a bundled
	 * asset (only when checkCache), then the network. Returns null when nothing decodes.
	 */
	public Bitmap loadBitmap(String url, boolean checkCache, boolean dontResize, ImageView imageView) {
		AssetManager assetManager = this.getAssets();
		Bitmap bitmap = null;
		try {
			// A memory-map hit skips the asset branch and goes straight to scaleToView at the end.
			bitmap = (Bitmap) application.bitmapCache.get(url);
			if(bitmap == null && assetManager != null && checkCache) {
				try {
					String filename = url.replaceAll("^.*?((bg/)?([^/]*?))$", "$1").replaceAll(".jpg$", "");
					InputStream cacheStream = null;
					// A missing asset throws here and is ignored. cacheStream stays null and the
					// lookup falls through to the network.
					try {
						cacheStream = assetManager.open("cache/" + filename + ".skj");
					} catch(Exception fe) {

					}
					if(cacheStream != null) {
						// Asset format is gzip wrapped around Base64 text of the encoded image,
						// undone in that order below.
						GZIPInputStream zipStream = new GZIPInputStream(new BufferedInputStream(cacheStream));

						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						byte[] temp = new byte[1024];
						while(true) {
							int bytes = zipStream.read(temp);
							if(bytes == -1) break;
							buffer.write(temp, 0, bytes);
						}
						zipStream.close();

						byte[] bytes = buffer.toByteArray();
						byte[] decodedBytes = Base64.decode(bytes, Base64.DEFAULT);
						Bitmap cacheBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
						// A bitmap that fails to decode or has zero width counts as a miss and
						// falls through to the download.
						if(cacheBitmap != null && cacheBitmap.getWidth() > 0) {
							bitmap = cacheBitmap;
							// With dontResize the raw asset bitmap is returned without being
							// stored in the memory map.
							if(!dontResize) {
								bitmap = scaleToView(bitmap, imageView);
								application.bitmapCache.put(url, bitmap);
							}
							if((++cacheHits % 10) == 0) {
								application.logAction("ACTION/CacheHit/10");
							}
							return bitmap;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Reached on every call that did not return from the asset branch, memory-map hits
			// included.
			if((++cacheMisses % 10) == 0) {
				application.logAction("ACTION/CacheMiss/10");
			}
			if(bitmap == null) {
				// The test uses the value before the increment. Calls that see 0 to 50 do nothing,
				// and the 52nd call sees 51, starts the collection thread and resets the count.
				if(bitmapGcCounter++ > 50) {
					bitmapGcCounter = 0;
					try {
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								System.gc();
							}
						});
						t.start();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				try {
					// Wrapped on its own so that a failure setting this option does not stop the
					// download.
					options.inPurgeable = true;
				} catch(Exception e) {
					e.printStackTrace();
				}
				byte[] bytes = null;
				try {
					bytes = downloadBytes(url);
				} catch(Exception e) {
					e.printStackTrace();
				}
				// A network failure returns null at once, without touching the memory map.
				if(bytes == null) {
					return null;
				}
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				if(bitmap != null) {
					try {
						int oldWidth = bitmap.getWidth();
						int oldHeight = bitmap.getHeight();
						// Images wider or taller than 2048 are shrunk by the larger overshoot
						// ratio, keeping the aspect ratio. Example: 4096x3000 has scale 2 and
						// becomes 2048x1500, while 3000x5000 uses the height ratio 2.44 and
						// becomes 1228x2048.
						if(oldWidth > 2048 || oldHeight > 2048) {
							float scale = 1.0f;
							if(oldWidth > 2048) {
								scale = (float) oldWidth / (float) 2048;
							}
							if(oldHeight > 2048) {
								if(oldHeight > oldWidth) {
									scale = (float) oldHeight / (float) 2048;
								}
							}
							bitmap = Bitmap.createScaledBitmap(bitmap, (int) (oldWidth / scale), (int) (oldHeight / scale), false);
						}
						// The pixel test uses the size before shrinking, and the cached copy is
						// the 2048-bounded one, not the view-fitted one. Example: 2100x1000 is 2.1
						// million pixels, so its 2048x975 copy is cached.
						if(bitmap != null) {
							// cache only images below 2.4 million pixels
							if((oldWidth * oldHeight) < (1200 * 1000 * 2)) {
								application.bitmapCache.put(url, bitmap);
							}
						}
						// The view-fitted copy is only returned, so image views of different sizes
						// can share one cached bitmap.
						bitmap = scaleToView(bitmap, imageView);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Memory hits are fitted again on each call, because the requesting view's size
				// may differ.
				bitmap = scaleToView(bitmap, imageView);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Shrinks but never enlarges, by the smaller of the height and width ratios, so the result
	 * fits inside the view's current size with its aspect ratio kept. Example: a 500x400 view and
	 * a 1000x600 bitmap give ratios 0.667 and 0.5, so 0.5 and a 500x300 result. A null view, an
	 * unmeasured view with 0 width or height, or a ratio of 0.01 or below returns the bitmap
	 * unchanged.
	 */
	public Bitmap scaleToView(Bitmap bitmap, ImageView imageView) {
		if(imageView == null) return bitmap;
		try {
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			if(width == 0 || height == 0) return bitmap;
			float heightRatio = 1.0f;
			float widthRatio = 1.0f;

			if(bitmap.getHeight() > height) {
				heightRatio = (float) height / bitmap.getHeight();
			}
			if(bitmap.getWidth() > width) {
				widthRatio = (float) width / bitmap.getWidth();
			}
			float ratio = heightRatio;
			if(ratio >= widthRatio) ratio = widthRatio;
			if(ratio < 1.0f && ratio > 0.01f) {
				int newWidth = (int) (bitmap.getWidth() * ratio);
				int newHeight = (int) (bitmap.getHeight() * ratio);
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onDestroy() {
		// Releases the banner AdView, which was created with this activity as its context.
		if(bannerAd != null) {
			bannerAd.destroy();
		}
		super.onDestroy();
	}

	/*
	 * Overriding onBackPressed to show exit ads.
	 */
	@Override
	public void onBackPressed() {
		// Exit ads only apply when they are enabled and isAdLoaded has not turned ads off. Once a
		// local ad has been shown, later presses, such as the one the dialog buttons send with
		// backOut, leave at once.
		if(exitAdsEnabled && !application.isAdLoaded()) {
			if(localAdShown) {
				exiting = true;
				super.onBackPressed();
				return;
			}
			int useInterval = application.getIntSetting("PUB.LocalAdsUseInterval");
			// An unset interval means 600 seconds between exit ads, measured from
			// application.localAdLastTime.
			if(useInterval == 0) useInterval = 600;

			int currentTime = application.currentTimeSeconds();
			int elapsed = currentTime - application.localAdLastTime;
			// The last-ad time is saved before trying, so the interval restarts even if no ad line
			// qualifies. Example: with interval 600 and the last ad 500 seconds ago, nothing is
			// shown and the activity leaves.
			if(elapsed >= useInterval) {
				application.localAdLastTime = application.currentTimeSeconds();
				application.prefsEditor.putInt("LocalAdLastTime", application.currentTimeSeconds()).commit();
				boolean show = false;
				// Pre and Post both call showLocalAd the same way. Post is only tried when Pre is
				// off or found nothing to show.
				if(application.getIntSetting("PUB.LocalAdsOnExitPre") == 1) {
					show = showLocalAd(true);
					if(show) {
						localAdShown = true;
					}
				}
				if(!show && application.getIntSetting("PUB.LocalAdsOnExitPost") == 1) {
					show = showLocalAd(true);
					if(show) {
						localAdShown = true;
					}
				}
			}
			// A shown dialog keeps the activity open. Its buttons call onBackPressed again, which
			// then leaves through the localAdShown branch.
			if(localAdShown) {
				return;
			}
		}
		exiting = true;
		application.logAction("app_backexit");
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		paused = true;
		application.logAction("app_pause");
		// When the pause comes from opening one of the app's own screens, the upload is skipped
		// once and the flag is cleared.
		if(application.loggingEnabled) {
			if(ownScreenLaunched) {
				ownScreenLaunched = false;
			} else {
				try {
					// The upload runs on its own thread after a 100 ms pause. It checks every
					// precondition again there, since the log may have changed in the meantime.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch(Exception e) {
								e.printStackTrace();
							}
							if(!application.loggingEnabled) return;
							if(application.actionLog == null) return;
							if(application.actionLog.length() == 0) return;
							// AN.MY.URL takes priority; otherwise configHost plus /stats is used.
							// Without a URL or a configName nothing is sent and the log is kept.
							String loggingURL = application.getSetting("AN.MY.URL");
							if(loggingURL == null) {
								if(application.configHost != null) {
									loggingURL = application.configHost + "/stats";
								}
							}
							if(loggingURL == null) return;
							if(application.configName == null) return;
							try {
								String playerId = application.getUuid();
								// Each upload gets a fresh session id of 16 hex characters, cut
								// from an MD5 of a random UUID, the start time and two random
								// numbers.
								String sessionId = MainApplication.md5Hex(UUID.randomUUID().toString() + "--" + application.startTime + "--" + Math.random() + Math.random());
								sessionId = sessionId.substring(0, 16);
								byte[] encoded = null;

								String log = application.actionLog;
								// Settings below 1000 fall back to 16000, then 100 is held back.
								// By default the log is therefore cut to its first 15900
								// characters before compressing.
								int maxLength = application.getIntSetting("AN.MY.MaxLength");
								if(maxLength < 1000) {
									maxLength = 16000;
								}
								maxLength -= 100; // be safe
								if(log.length() > maxLength) {
									log = log.substring(0, maxLength);
								}
								byte[] bytes = log.getBytes();
								ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
								GZIPOutputStream gzipOutput = new GZIPOutputStream(new BufferedOutputStream(byteOutput));
								try {
									gzipOutput.write(bytes);
								} finally {
									gzipOutput.close();
								}
								// The log text is gzipped, Base64-encoded and URL-encoded, and any
								// + is rewritten as %20.
								encoded = Base64.encode(byteOutput.toByteArray(), Base64.DEFAULT);
								log = URLEncoder.encode(new String(encoded), "UTF-8");
								log = log.replace("+", "%20");

								String finalURL = loggingURL;
								finalURL += "?cfg=" + application.configName;
								finalURL += "&sid=" + sessionId;
								finalURL += "&daycode=" + playerId;
								finalURL += "&time=" + application.totalTimeSpent;
								finalURL += "&install=" + application.getInstallDate();
								finalURL += "&events=" + application.actionCount;
								finalURL += "&aidb=" + (application.adTrackingAllowed ? 1 : 0);
								finalURL += "&ccs=" + application.simCountry;
								finalURL += "&ccn=" + application.networkCountry;
								finalURL += "&ccl=" + application.localeCountry;
								finalURL += "&age=" + application.getRoundedAge();
								finalURL += "&version=" + application.versionCode;
								finalURL += "&data=" + log;
								// The log, event count and time total are reset as soon as the URL
								// is built, before the fetch runs.
								application.actionLog = "";
								application.actionCount = 0;
								application.totalTimeSpent = 0;
								application.lastTime = application.currentTimeSeconds();
								MainApplication.UrlFetchTask task = application.new UrlFetchTask();
								task.execute(new String[] {
										finalURL
								});
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		application.logAction("app_resume");
		paused = false;
		ownScreenLaunched = false;
		// The temporary image from a share is deleted once the user returns, and the deleted row
		// count goes into the log.
		if(tempShareUri != null) {
			int deleted = getContentResolver().delete(tempShareUri, null, null);
			application.logAction("ACTION/ShareImage/TempDelete/" + deleted);
			tempShareUri = null;
		}
		// onPause makes the timer thread exit, so the refresh timer is started again here.
		if(shouldShowAds() && getBannerView() != null) {
			startBannerTimer();
		}
	}

	/**
	 * Ads need isAdLoaded false and ML set to 1. With ML.Start set, they also wait until
	 * getPositiveAge reaches it: with ML.Start 3, an age of 1 gives false and an age of 3 gives
	 * true. A negative age skips the delay.
	 */
	public boolean shouldShowAds() {
		if(application.isAdLoaded()) return false;
		if(application.getIntSetting("ML") != 1) return false;
		int delay = application.getIntSetting("ML.Start");
		int age = application.getPositiveAge();
		if(delay > 0) {
			if(age >= 0 && age < delay) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Static, and takes the activity as self. It shows at most ML.PopupUpgradePromo promos, capped
	 * at 10, and only when APB.URL is set.
	 */
	public static boolean maybeShowUpgradePromo(BaseActivity self) {
		int maxCount = self.application.getIntSetting("ML.PopupUpgradePromo");
		boolean result = false;
		if(maxCount > 0) {
			if(maxCount > 10) {
				maxCount = 10;
			}
			String loadURL = self.application.getSetting("APB.URL");
			if(loadURL != null) {
				int currentCount = self.application.prefs.getInt("PopupUpgradePromo", 0);
				int lastTime = self.application.prefs.getInt("PopupUpgradePromoLast", 0);
				if(lastTime == 0) {
					lastTime = self.application.installTime;
				}
				if(currentCount < maxCount) {
					// The back-off counts from the previous showing, or from install for the first
					// promo. There is none before the first, 1 day before the second, 7 days
					// before the third, 30 days before the fourth and 90 days after that. Example:
					// count 2 with the last promo 5 days ago gives 432000 < 604800 seconds, so
					// nothing shows.
					int minSeconds = 0;
					if(currentCount == 0) {
						minSeconds = 0;
					} else if(currentCount == 1) {
						minSeconds = 86400;
					} else if(currentCount == 2) {
						minSeconds = 86400 * 7;
					} else if(currentCount == 3) {
						minSeconds = 86400 * 30;
					} else {
						minSeconds = 86400 * 90;
					}
					if(minSeconds > 0) {
						if((self.application.currentTimeSeconds() - lastTime) < minSeconds) {
							return result;
						}
					}
					// Count and time are stored before showing, so a promo counts even if the user
					// dismisses it.
					self.application.prefsEditor.putInt("PopupUpgradePromo", currentCount + 1);
					self.application.prefsEditor.putInt("PopupUpgradePromoLast", self.application.currentTimeSeconds());
					self.application.prefsEditor.commit();
					self.application.logAction("ACTION/AdInterstitialUpgradePromo");
					self.application.logAction("ACTION/AdInterstitialUpgradePromo/" + (currentCount + 1));
					result = true;
					// When an adManager exists it shows its purchase screen. Otherwise a plain
					// dialog opens, whose listeners get the new count and APB.URL.
					if(self.application.adManager != null) {
						self.application.adManager.showPurchaseScreen(self, "Ads");
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(self);
						builder.setCancelable(true);
						builder.setInverseBackgroundForced(true);
						builder.setMessage("Upgrade to Pro and never see another Ad again!");
						builder.setPositiveButton("Yes!", new UpgradePromoYesListener(self, currentCount + 1, loadURL));
						builder.setNegativeButton("No", new UpgradePromoNoListener(self));
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Decides from page views and in-app seconds whether an interstitial is due, and if so loads
	 * and shows it on a background thread. It returns false on every path, so callers learn
	 * nothing about whether a popup will appear.
	 */
	public boolean maybeShowPopup() {
		if(!isPopupEnabled()) {
			return false;
		}
		int maxPages = application.getIntSetting("ML.PopupPages");
		int maxTime = application.getIntSetting("ML.PopupTimer");
		int minimumTime = application.getIntSetting("ML.PopupMinimumTime");
		int valueTotal = 0;
		int returnTime = 0;
		int lastTime = 0;

		if(maxPages <= 0 && maxTime <= 0) {
			return false;
		}

		boolean adsReady = false;
		int count = 0;
		int time = 0;
		// The return window starts at PopupPagesLastTime, or at install time if that pref is
		// unset. Once ML.PopupPagesReturnInterval (default 80000 s) has passed since then, the
		// thresholds drop to the Return settings, or to half the normal ones. Example:
		// ML.PopupPages 6 with no return setting gives 3.
		lastTime = application.prefs.getInt("PopupPagesLastTime", application.installTime);
		returnTime = application.getIntSetting("ML.PopupPagesReturnInterval");
		if(returnTime <= 0) returnTime = 80000;
		returnTime += lastTime;
		valueTotal = application.currentTimeSeconds();
		if(returnTime < valueTotal) {
			if(maxPages > 0) {
				count = application.getIntSetting("ML.PopupPagesReturn");
				if(count <= 0) count = maxPages / 2;
				maxPages = count;
			}
			if(maxTime > 0) {
				count = application.getIntSetting("ML.PopupTimerReturn");
				if(count <= 0) {
					count = maxTime / 2;
					if(count == 0) count = 1;
				}
				maxTime = count;
			}
		}
		// One page view is added on each call while page counting is on.
		if(maxPages > 0) {
			count = application.prefs.getInt("PopupPagesCount", 0);
			if(count < 0) count = 0;
			count++;
			application.prefsEditor.putInt("PopupPagesCount", count);
			application.prefsEditor.commit();
		}
		if(maxTime > 0) {
			valueTotal = 0;
			if(application.getIntSetting("ML.PopupTimer") != 0) {
				valueTotal = application.prefs.getInt("PopupTimeTotal", 0);
				// PopupTimeLast is the time of this method's previous run. If the clock moved
				// back, counting restarts from now, and a first run counts from the session start.
				int timerLastTime = application.prefs.getInt("PopupTimeLast", 0);
				if(valueTotal < 0) valueTotal = 0;
				time = application.currentTimeSeconds();
				if(time < timerLastTime) {
					timerLastTime = time;
				} else if(timerLastTime == 0) {
					timerLastTime = application.startTime;
				}
				// a long gap only counts as 35 seconds of use
				if(time > timerLastTime + 35) {
					// This count only feeds the logs. What caps the added time is moving
					// timerLastTime to 35 seconds ago. Example: a previous call 100 s ago logs 105
					// and adds 35, while one 20 s ago adds 20.
					count = ((time - timerLastTime) / 35) + 1;
					count *= 35;
					timerLastTime = time - 35;
					if(count > 300) {
						count = 300;
					}
					application.logAction("ACTION/AdIncrementPopupTimeLimit/35");
					application.logAction("ACTION/AdIncrementPopupTimeLimitExceed/" + count);
				}
				count = time - timerLastTime;
				// Each call adds at least 1 second, even after the clock steps back.
				if(count < 1) {
					count = 1;
				}
				valueTotal += count;
				application.prefsEditor.putInt("PopupTimeTotal", valueTotal);
				application.prefsEditor.putInt("PopupTimeLast", time);
				application.prefsEditor.commit();
			}

		}
		// With a time threshold, only the accumulated seconds decide. Page counts are used only
		// when the timer is off, and count then still holds the page count because the timer block
		// did not run.
		adsReady = false;
		if(maxTime > 0) {
			if(valueTotal >= maxTime) {
				adsReady = true;
			}
		} else {
			if(maxPages > 0) {
				if(count >= maxPages) {
					adsReady = true;
				}
			}
		}
		// Popups wait ML.PopupMinimumTime seconds after lastTime. This only applies while lastTime
		// lies within a day either side of now, so a far-off stored time does not block them.
		if(minimumTime > 0) {
			int lastLaunch = (application.currentTimeSeconds() - lastTime);
			if(lastLaunch < minimumTime) {
				if(lastTime > (application.currentTimeSeconds() - (3600 * 24)) && lastTime < (application.currentTimeSeconds() + (3600 * 24))) {
					application.logAction("ACTION/AdInterstitialMinimumTimeSkip");
					return false;
				}
			}
		}
		if(adsReady == false) {
			return false;
		}
		final BaseActivity self = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loadPopupAd();

					// Waits on loadPopupAd's lock, which means until ad initialization finishes,
					// before handing off to PopupCounterResetTask on the UI thread.
					popupLock.acquire();
					popupLock.release();

					self.runOnUiThread(new PopupCounterResetTask(self, self));
					if(!application.firstPopupLogged) {
						application.firstPopupLogged = true;
						// Example: 45 s after start gives log2(46) = 5.52, so 32 is logged as
						// 0032, while 0 s gives 1.
						int startDiff = (application.currentTimeSeconds() - application.startTime);
						// round the delay down to a power of two
						int powerOfTwo = startDiff < 0 ? 0 : (int) Math.pow(2.0, (int) (Math.log((startDiff + 1) * 1.0) / Math.log(2.0)));
						self.application.logAction("ACTION/AdInterstitialFirst/" + String.format("%04d", powerOfTwo));
					}
				} catch(Exception e) {
					e.printStackTrace();
					application.logAction("ACTION/AdInterstitialCrash");
					application.logAction("WARN/AdInterstitialCrash");
				}
			}
		}).start();
		return false;
	}

	/**
	 * A View can have only one parent, so the banner is detached from its old table before being
	 * added. With no banner unit id, or for an upgraded user, it stays detached.
	 */
	public void attachBanner(TableLayout table) {
		if(bannerAd == null) return;
		ViewGroup parent = (ViewGroup) bannerAd.getParent();
		if(parent != null) {
			parent.removeView(bannerAd);
		}
		if(application.bannerAdUnitId == null || application.isAdLoaded()) {
			return;
		}
		// The table is made visible only when the banner is actually added to it.
		table.setVisibility(View.VISIBLE);
		table.addView(bannerAd);
	}

	public AdRequest buildAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		// Without personalization, npa=1 is passed to the AdMob adapter to ask for
		// non-personalized ads. personalizedAds is set in initAds.
		if(personalizedAds) {
			application.logAction("ACTION/Ad/GAD/GADRequestPersonalized");
		} else {
			application.logAction("ACTION/Ad/GAD/GADRequestNotPersonalized");
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		AdRequest adRequest = builder.build();
		adRequest.isTestDevice(this);
		return adRequest;
	}

	public void requestBannerAd() {
		if(bannerAd != null) {
			// The refresh timer measures from bannerLoadTime, so it is updated on every request.
			bannerLoadTime = application.currentTimeSeconds();
			bannerAd.loadAd(buildAdRequest());
		}
	}

	public View getBannerView() {
		if(bannerAd != null) {
			return bannerAd;
		}
		return null;
	}

	public void startBannerTimer() {
		// A ML.GAD.BannerTimer value below 10 seconds disables refreshing, and bannerTimerActive
		// keeps it to a single thread.
		if(application.getIntSetting("ML.GAD.BannerTimer") < 10) {
			return;
		}
		if(bannerTimerActive) {
			return;
		}
		this.bannerTimerActive = true;
		final BaseActivity self = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The first wait is one second shorter than the setting. Example: with 30, the
				// thread sleeps 29 s, polls once a second, reloads once 29 s have passed since
				// bannerLoadTime, and uses 30 after that.
				int interval = application.getIntSetting("ML.GAD.BannerTimer") - 1;
				try {
					Thread.sleep(interval * 1000);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				while(true) {
					int lastTime = application.currentTimeSeconds();
					try {
						Thread.sleep(1000);
					} catch(InterruptedException ie) {
						application.logAction("WARN/BannerTimerLoad/SleepError/" + ie.toString());
						ie.printStackTrace();
					}
					int currentTime = application.currentTimeSeconds();
					if(currentTime == lastTime) {
						// the clock did not move; stop the timer
						application.logAction("WARN/BannerTimerLoad/SleepErrorExit");
						break;
					}
					if(paused) {
						application.logAction("ACTION/Ad/GAD/BannerTimerPause");
						break;
					}
					View bannerView = self.getBannerView();
					boolean visible = bannerView != null && bannerView.getParent() != null && bannerView.getVisibility() == View.VISIBLE;
					if(!visible) {
						// While the banner is hidden or detached, the countdown keeps being pushed
						// forward. A reload therefore only comes interval seconds after the banner
						// is visible again.
						bannerLoadTime = currentTime;
						continue;
					}
					if(currentTime < bannerLoadTime + interval) {
						continue;
					}
					// The AdView is driven on the UI thread, and requestBannerAd there also resets
					// bannerLoadTime.
					self.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							self.requestBannerAd();
						}
					});
					application.logAction("ACTION/Ad/GAD/BannerTimerLoad");
					// Without remote config the interval stays as it is. Otherwise it is reread,
					// so a changed value, or one below 10 that stops the timer, takes effect.
					if(application.remoteConfig == null) {
						continue;
					}
					interval = application.getIntSetting("ML.GAD.BannerTimer");
					if(interval < 10) {
						break;
					}
				}
				bannerTimerActive = false;
			}
		}).start();
	}

	/**
	 * The channel id is the package name, which is the id areNotificationsEnabled looks up.
	 * Importance is high unless NOTIFY.ImportanceLow is 1, and the name and description come from
	 * settings with built-in defaults.
	 */
	public final void createNotificationChannel() {
		String channelId = getPackageName();
		String printableName = application.getSetting("NOTIFY.ChannelName");
		if(printableName == null) printableName = "Updates";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		if(application.getIntSetting("NOTIFY.ImportanceLow") == 1) {
			importance = NotificationManager.IMPORTANCE_DEFAULT;
		}
		String description = application.getSetting("NOTIFY.ChannelDescription");
		if(description == null) description = "Get the latest app updates here!";
		application.logAction("ACTION/NotificationChannelCreate/" + channelId + "/" + printableName + "/" + importance);
		NotificationChannel channel = new NotificationChannel(channelId, printableName, importance);
		channel.setDescription(description);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
	}

	/**
	 * Needs the QuotesNotificationsEnabled pref at 1, then areNotificationsEnabled, which may
	 * create the channel or launch the permission prompt.
	 */
	public boolean canScheduleQuotes() {
		int quotesEnabled = application.prefs.getInt("QuotesNotificationsEnabled", 0);
		application.logAction("ACTION/QuotesScheduledCheckEnabled/" + quotesEnabled);
		if(quotesEnabled != 1) {
			return false;
		}
		return areNotificationsEnabled();
	}

	public void setupLayout(TableLayout layout) {
	}

	public void refreshLayout() {
	}

	public String getBannerTitle() {
		return null;
	}

	/**
	 * While the first banner is being set up, waits up to one second (10 x 100 ms) for the AdView
	 * to exist. Then it falls back to the measured height, then to 50 x density when ads
	 * should show, and to 0 otherwise.
	 */
	public int getBannerHeight() {
		if(!application.isAdLoaded() && adsInitialized == false && adLoading == true) {
			// The wait sleeps the calling thread for up to 1 second while loadBanner's thread
			// creates the AdView.
			for(int i = 0; i < 10; i++) {
				View banner = getBannerView();
				if(banner == null) {
					try {
						Thread.sleep(100);
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
		}
		if(bannerHeight > 0) {
			return bannerHeight;
		}
		if(bannerAd != null) {
			return bannerAd.getHeight();
		}
		if(application.isAdLoaded()) return 0;
		if(shouldShowAds()) {
			return (int) (application.density * 50.0f);
		}
		return 0;
	}

	/**
	 * An existing banner is reattached and reloaded. The first call builds it on a background
	 * thread after initAds and hands it to AttachBannerTask on the UI thread.
	 */
	public void loadBanner(final TableLayout table) {
		if(!shouldShowAds()) return;

		if(bannerAd != null) {
			if(table != null) {
				attachBanner(table);
				requestBannerAd();
			}
			return;
		}
		if(application.bannerAdUnitId == null) {
			return;
		}

		// Set before the thread starts, so getBannerHeight waits for the AdView rather than
		// guessing.
		adLoading = true;

		final BaseActivity self = this;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initAds();
					// initAds fails when isAdLoaded has turned ads off, and the banner is then
					// never created.
					if(adsInitialized == false) {
						return;
					}
					bannerAd = new AdView(self);
					bannerAd.setAdSize(AdSize.BANNER);
					bannerAd.setAdUnitId(application.bannerAdUnitId);
					bannerAd.setAdListener(new BannerAdListener(self, self));
					int expectedWidth = application.dpToPx(320);
					int expectedHeight = application.dpToPx(50);
					bannerHeight = expectedHeight;
					// screenWidth is divided by the 320 dp width in pixels. The banner is scaled
					// only when the ratio falls outside 0.95 to 1.0. With 960 px expected, 1080
					// gives 1.125 and is scaled up, with a height of about 1.125 x 50 dp. 930
					// gives 0.969 and is left at its normal size.
					float ratio = (float) application.screenWidth / (float) expectedWidth;
					if(ratio > 1.0f || ratio < 0.95f) {
						bannerAd.setScaleX(ratio);
						bannerAd.setScaleY(ratio);
						expectedHeight *= ratio;
						expectedWidth *= ratio;
						bannerAd.setMinimumHeight(expectedHeight);
						bannerAd.setMinimumWidth(expectedWidth);
						bannerHeight = expectedHeight;
					}
					try {
						bannerAd.setLayoutParams(new TableRow.LayoutParams(expectedWidth, expectedHeight));
					} catch(Exception e) {
						e.printStackTrace();
					}
				} catch(Exception e) {
					e.printStackTrace();
					return;
				}
				// Reached only when setup succeeded. AttachBannerTask then runs on the UI thread
				// with the given table.
				self.runOnUiThread(new AttachBannerTask(self, table, self));
			}
		});
		t.start();
	}

	/**
	 * Safe to call repeatedly: a quick unlocked check, then a second check under initLock, so only
	 * one thread calls MobileAds.initialize. It also copies the remote unit ids into
	 * bannerAdUnitId, interstitialAdUnitId and appOpenAdUnitId. An upgraded user gets none.
	 */
	public boolean initAds() {
		if(adsInitialized) return true;
		if(application.isAdLoaded()) return false;
		// Remote unit ids override the stored ones; when a setting is absent, the current value
		// stays.
		String newUnitId = application.bannerAdUnitId;
		String setting = application.getSetting("ML.GAD.AdUnitID");
		if(setting != null) newUnitId = setting;
		application.bannerAdUnitId = newUnitId;
		String newUnitIdInterstitial = application.interstitialAdUnitId;
		setting = application.getSetting("ML.GAD.AdUnitID.Popup");
		if(setting != null) newUnitIdInterstitial = setting;
		application.interstitialAdUnitId = newUnitIdInterstitial;
		String newUnitIdInterstitialAppOpen = application.appOpenAdUnitId;
		setting = application.getSetting("ML.GAD.AdUnitID.PopupAppOpen");
		if(setting != null) newUnitIdInterstitialAppOpen = setting;
		application.appOpenAdUnitId = newUnitIdInterstitialAppOpen;
		// ML.GAD.Test set to 1 replaces all three ids with fixed test ids.
		if(application.getIntSetting("ML.GAD.Test") == 1) {
			application.bannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";
			application.interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";
			application.appOpenAdUnitId = "ca-app-pub-3940256099942544/3419835294";
		}
		adLoading = true;
		try {
			initLock.acquire();
		} catch(Exception e) {
			e.printStackTrace();
		}
		if(adsInitialized) {
			initLock.release();
			return true;
		}
		// This local shadows the field, which is set just below for buildAdRequest to read.
		boolean personalizedAds = true;
		// inGdprCountry, or ML.GAD.TestGDPR = 1, is treated as the EEA case and turns
		// personalization off.
		boolean isGDPR = application.inGdprCountry;
		if(application.getIntSetting("ML.GAD.TestGDPR") == 1) {
			isGDPR = true;
		}
		if(isGDPR) {
			application.logAction("ACTION/Ad/GAD/ConsentEEA");
			personalizedAds = false;
		} else {
			application.logAction("ACTION/Ad/GAD/ConsentNotEEA");
			personalizedAds = true;
		}
		this.personalizedAds = personalizedAds;

		// AdInitListener receives the completion callback. adsInitialized is set right away,
		// without waiting for it.
		MobileAds.initialize(this, new AdInitListener(this));
		adsInitialized = true;
		initLock.release();
		application.logAction("ACTION/Ad/GAD/Init/" + MobileAds.getVersion());
		return adsInitialized;
	}

	/**
	 * Holds popupLock across initAds. showInterstitial, loadInterstitial and maybeShowPopup's
	 * thread briefly acquire the same lock, so they wait until initialization ends. With
	 * ML.PopupOnDemand at 0 the interstitial is preloaded; with 1, loading waits for
	 * showInterstitial.
	 */
	public void loadPopupAd() {
		if(!isPopupEnabled()) {
			return;
		}
		try {
			popupLock.acquire();
		} catch(Exception e) {
			popupLock.release();
		}
		try {
			initAds();
			if(adsInitialized == false) {
				popupLock.release();
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		popupLock.release();

		if(application.getIntSetting("ML.PopupOnDemand") == 0) {
			loadInterstitial();
		}
	}

	/**
	 * An app open ad replaces the interstitial only when all of these hold: ML.GAD.PopupAppOpen =
	 * 1, neither viewedPopupOnLaunch nor interstitialAppOpenRun is set, and the session is at most
	 * PopupAppOpenCutoff seconds old (default 4).
	 */
	public void loadInterstitial() {
		boolean useAppOpen = false;
		int interstitialAppOpenSetting = application.getIntSetting("ML.GAD.PopupAppOpen");
		if(interstitialAppOpenSetting == 1) {
			useAppOpen = true;
			if(application.viewedPopupOnLaunch) {
				application.logAction("ACTION/AdInterstitialAppOpenCheck/No/viewedPopupOnLaunch");
				useAppOpen = false;
			} else if(application.interstitialAppOpenRun) {
				application.logAction("ACTION/AdInterstitialAppOpenCheck/No/interstitialAppOpenRun");
				useAppOpen = false;
			} else {
				int appOpenCutoff = application.getIntSetting("ML.GAD.PopupAppOpenCutoff");
				if(appOpenCutoff <= 0) {
					appOpenCutoff = 4;
				}
				if(application.getSecondsSinceStart() > appOpenCutoff) {
					application.logAction("ACTION/AdInterstitialAppOpenCheck/No/SessionStartedPastCutoff");
					useAppOpen = false;
				} else {
					application.logAction("ACTION/AdInterstitialAppOpenCheck/Yes/SessionStartedRecently");
					application.logAction("ACTION/AdInterstitialAppOpenCheck/Yes/SessionStartedRecently/" + (10 * (application.getSecondsSinceStart() / 10)));
				}
			}
		}
		if(useAppOpen) {
			try {
				popupLock.acquire();
				popupLock.release();
				AdRequest adRequest = buildAdRequest();
				// AppOpenAdLoader receives the result. The method returns whether or not that load
				// succeeds, so the interstitial path is not tried in the same call.
				AppOpenAd.load(this, application.appOpenAdUnitId, adRequest, 1, new AppOpenAdLoader(this, this));
			} catch(Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// Only one interstitial is kept, and an already loaded one is not replaced.
		if(interstitialAd != null) {
			return;
		}
		try {
			popupLock.acquire();
			popupLock.release();
			AdRequest adRequest = buildAdRequest();
			InterstitialAd.load(this, application.interstitialAdUnitId, adRequest, new InterstitialLoadCallback(this));
		} catch(Exception e) {
			application.logAction("ACTION/AdInterstitialLoadCrash");
			e.printStackTrace();
		}
	}

	/**
	 * Load callback of an interstitial. It holds the activity as host and as activity, the two
	 * names InterstitialAdCallback reads.
	 */
	public class InterstitialLoadCallback extends InterstitialAdLoadCallback {
		public final BaseActivity host;
		public final BaseActivity activity;

		public InterstitialLoadCallback(BaseActivity activity) {
			this.host = activity;
			this.activity = activity;
		}

		@Override
		public void onAdLoaded(InterstitialAd ad) {
			// In on-demand mode the ad is shown as soon as it arrives. This is why
			// showInterstitial reports true before the ad has loaded.
			activity.interstitialAd = ad;
			application.logAction("ACTION/AdInterstitialLoad");
			ad.setFullScreenContentCallback(new InterstitialAdCallback(this));
			if(application.getIntSetting("ML.PopupOnDemand") == 1) {
				activity.showInterstitial();
			}
		}

		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError) {
			application.logAction("ACTION/AdInterstitialError");
			application.logAction("ACTION/Ad/GAD/AdInterstitialError");
			// Clears the activity's interstitial and restores the popup timer, so that on-demand
			// mode soon becomes due again.
			interstitialAd = null;
			application.logAction("ACTION/Ad/GAD/AdInterstitialLoadFail/" + loadAdError.getMessage());
			activity.restorePopupTimer(false);
		}
	}

	/**
	 * Popups need isAdLoaded false, ML.Popup = 1 and an interstitial unit id in interstitialAdUnitId.
	 */
	public boolean isPopupEnabled() {
		if(application.isAdLoaded()) return false;
		if(application.getIntSetting("ML.Popup") != 1) return false;
		if(application.interstitialAdUnitId == null) return false;
		return true;
	}

	/**
	 * An ad is shown at most once, because it is dropped right after show. With none ready, a load
	 * is started; on-demand mode then reports true because onAdLoaded will show the ad, and other
	 * modes report false.
	 */
	public boolean showInterstitial() {
		boolean result = false;
		try {
			popupLock.acquire();
			popupLock.release();
			if(interstitialAd != null) {
				interstitialAd.show(this);
				interstitialAd = null;
				result = true;
			} else {
				loadInterstitial();
				if(application.getIntSetting("ML.PopupOnDemand") == 1) {
					result = true;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Counts one use per call in a per-day counter and reports true once the count exceeds
	 * FEATURE.KeepImageLimit. Example: with limit 5, a sixth call today gives true and opens the
	 * purchase screen when an adManager exists. The first call on a new day resets the count to 1.
	 * A limit of 0 or below, or isAdLoaded true, never locks and counts nothing.
	 */
	public boolean isLocked() {
		if(application.isAdLoaded()) return false;
		int limit = application.getIntSetting("FEATURE.KeepImageLimit");
		if(limit <= 0) {
			return false;
		}
		int currentValue = application.prefs.getInt("ThrottleValue", 0);
		String currentDay = application.prefs.getString("ThrottleDay", "");
		String newDay = application.getTodayDate();
		// getTodayDate results are compared as text, so any change in that string starts a new
		// day's count.
		if(newDay.equals(currentDay)) {
			currentValue++;
			application.prefsEditor.putInt("ThrottleValue", currentValue);
		} else {
			application.prefsEditor.putString("ThrottleDay", newDay);
			application.prefsEditor.putInt("ThrottleValue", 1);
			currentValue = 1;
		}
		application.prefsEditor.commit();
		if(currentValue > limit) {
			application.logAction("ACTION/ThrottleAlert");
			boolean payment = false;
			if(application.adManager != null) {
				application.adManager.showPurchaseScreen(this, "Throttle");
				payment = true;
			}
			if(payment) {
				application.logAction("ACTION/ThrottleAlertPayments");
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes the bitmap as a quality-95 JPEG under external storage, asks the media scanner to
	 * index it, and reports the result on the button. stage names the last step reached and is
	 * logged on error.
	 */
	public void saveImageToAlbum(Bitmap image, String baseName, TextView button) {
		File sdCard = Environment.getExternalStorageDirectory();
		String bucketName = application.getSetting("GALLERY.DownloadDirectory");
		String stage = "";
		// The folder name falls back from GALLERY.DownloadDirectory to VIEW.Title, then NAME.
		// Spaces are removed from the fallbacks only.
		if(bucketName == null) {
			bucketName = application.getSetting("VIEW.Title");
			if(bucketName == null) {
				bucketName = application.getSetting("NAME");
			}
			if(bucketName != null) {
				bucketName = bucketName.replace(" ", "");
			}
		}
		String dir = bucketName;
		// On Android 11 and up the folder sits under Documents. Example: bucket MyApp gives
		// Documents/MyApp below the storage root.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if(bucketName != null && Environment.DIRECTORY_DOCUMENTS != null) {
				dir = Environment.DIRECTORY_DOCUMENTS + "/" + bucketName;
			}
		}
		String mediaURI = null;
		if(dir != null) {
			try {
				// The file name joins the bucket, the base name, its hash and the current second.
				// Saves of the same image in different seconds therefore get different files.
				String filename = bucketName + "-save-" + baseName + baseName.hashCode() + application.currentTimeSeconds();
				stage = "newFileDir";
				File directory = new File(sdCard + "/" + dir);
				stage = "mkdir";
				directory.mkdirs();
				String fileName = filename + ".jpg";
				stage = "newFile";
				File file = new File(directory, fileName);
				stage = "fileExists";
				if(file.exists()) {
					stage = "fileDelete";
					file.delete();
				}
				stage = "fileOut";
				FileOutputStream out = new FileOutputStream(file);
				stage = "compressOut";
				image.compress(Bitmap.CompressFormat.JPEG, 95, out);
				out.flush();
				out.close();
				stage = "mediaURI";
				mediaURI = Uri.fromFile(file).toString();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(mediaURI == null) {
			button.setText("< Save Error >");
			application.logAction("ACTION/ImageSaveError/" + stage);
		} else {
			try {
				// The MEDIA_SCANNER_SCAN_FILE broadcast lets gallery apps pick up the new file.
				sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse(mediaURI)));
			} catch(Exception e) {
				e.printStackTrace();
			}
			button.setText("< Saved to Album " + bucketName + " >");
			application.logAction("ACTION/ImageSaveImage");
		}
	}

	/**
	 * Dismisses the other dialog first, so only one of the two is shown. The show is posted to the
	 * UI thread, so either method may be called from a background thread.
	 */
	public void showErrorScreen() {
		loadingScreen.dismissSafely();
		errorScreen.activity.runOnUiThread(new ShowDialogTask(errorScreen, errorScreen));
	}

	public void showLoadingScreen() {
		errorScreen.dismissSafely();
		loadingScreen.activity.runOnUiThread(new ShowDialogTask(loadingScreen, loadingScreen));
	}

	public void requestStoragePermission() {
		int currentAPI = Build.VERSION.SDK_INT;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// From Android 11 on, the write permission is not requested at all.
			if(currentAPI >= Build.VERSION_CODES.R) {
				return;
			}
			application.logAction("ACTION/Permission/WriteExternalStorage/Request");
			ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
			},
					1);
		} else {
			application.logAction("ACTION/Permission/WriteExternalStorage/Granted");
		}
	}

	/**
	 * Below Android 13 there is no runtime permission, so it returns true. Otherwise it needs
	 * NOTIFY.Activate set to 1 and a granted POST_NOTIFICATIONS. The prompt is launched at most
	 * once per calendar day, and not at all once incrementCounter passes 2. The method still
	 * returns false after launching, and the user's answer reaches PermissionResultCallback.
	 */
	public boolean checkNotificationPermission() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		int enabled = application.getIntSetting("NOTIFY.Activate");
		if(enabled != 1) {
			return false;
		}
		if(ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// launch prompt
		String lastDate = application.prefs.getString("NOTIFY.ActivateCheckDate", "");
		String todayDate = application.getTodayDate();
		if(!lastDate.equals(todayDate)) {
			int count = application.incrementCounter("NOTIFY.ActivateCheckCount");
			application.prefsEditor.putString("NOTIFY.ActivateCheckDate", application.getTodayDate());
			application.prefsEditor.commit();
			if(count > 2) {
				application.logAction("ACTION/NotificationsActivatePermissionsCount/MAX");
			} else {
				application.logAction("ACTION/NotificationsActivatePermissionsLaunch");
				application.logAction("ACTION/NotificationsActivatePermissionsLaunch/" + count);
				this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS", null);
			}
		}
		return false;
	}

	/**
	 * On Android 13 and up the permission is checked first. Then the channel named after the
	 * package is read, and created if missing. A channel the user set to IMPORTANCE_NONE counts as
	 * disabled.
	 */
	public boolean areNotificationsEnabled() {
		int importance = 0;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if(checkNotificationPermission()) {
				application.logAction("ACTION/NotificationsPermission/Yes");
			} else {
				application.logAction("ACTION/NotificationsType/" + importance);
				application.logAction("ACTION/NotificationsPermission/No");
				return false;
			}
		}
		String channelId = getPackageName();
		if(channelId == null || channelId.length() <= 0) {
			return false;
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = nm.getNotificationChannel(channelId);
		if(channel == null) {
			try {
				createNotificationChannel();
			} catch(Exception x) {
				application.logAction("WARN/CreateNotificationChannelFail");
				x.printStackTrace();
			}
			channel = nm.getNotificationChannel(channelId);
			if(channel == null) {
				application.logAction("WARN/CreateNotificationChannelNone");
				return false;
			}
		}
		importance = channel.getImportance();
		application.logAction("ACTION/NotificationChannel/Importance/" + importance);
		application.logAction("ACTION/NotificationsType/" + importance);
		if(importance == NotificationManager.IMPORTANCE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Sets ownScreenLaunched so the pause this causes skips the log upload.
	 */
	public void openBonusApps() {
		if(application.remoteConfig == null) {
			application.logAction("WARN/MainBonusClick/NoRemoteConfig");
			return;
		}
		ownScreenLaunched = true;
		application.logAction("ACTION/MainBonusClick");
		startActivityForResult(new Intent(this, BonusAppsActivity.class), 0);
	}

	/**
	 * Opens a chooser for a plain-text SEND intent; any failure is only printed.
	 */
	public void shareText(String body, String emailSubject, String chooserTitle) {
		try {
			Intent sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.EMAIL", "");
			sendIntent.putExtra("android.intent.extra.SUBJECT", emailSubject);
			sendIntent.putExtra("android.intent.extra.TEXT", body);
			BaseActivity.this.startActivity(Intent.createChooser(sendIntent, chooserTitle));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void shareApp() {
		application.logAction("ACTION/ShareAppMain");
		String appName = application.getSetting("NAME");
		if(appName == null) appName = "";
		// SHARE.URL is appended as it is, and a missing app name becomes empty text.
		String emailBody = "Love this " + appName + " app!  Download it now: " + application.getSetting("SHARE.URL");
		String emailSubject = appName + "!";
		String emailTitle = "Share " + appName + "!";
		shareText(emailBody, emailSubject, emailTitle);
	}

	/**
	 * Never within 30 seconds of install. It needs PUB.BonusApps = 1 plus showing on launch or on
	 * exit enabled. Defaults are 2 views, 3 days (259200 seconds) apart. With
	 * PUB.BonusAppsUpdateReset, the view count restarts when versionCode changes.
	 */
	public boolean maybeShowBonusApps(boolean onLaunch) {
		if(application.getSecondsSinceInstall() < 30) {
			return false;
		}
		if(application.getIntSetting("PUB.BonusApps") != 1) {
			return false;
		}
		if(application.getIntSetting("PUB.BonusAppsOnExit") != 1 && application.getIntSetting("PUB.BonusAppsOnLaunch") != 1) {
			return false;
		}
		// Stores the current versionCode and zeroes the view count the first time a new version
		// reaches this point.
		if(application.getIntSetting("PUB.BonusAppsUpdateReset") == 1) {
			int savedOnce = application.prefs.getInt("BonusAppsOnce", 0);
			if(application.versionCode != savedOnce) {
				application.prefsEditor.putInt("BonusAppsOnce", application.versionCode).commit();
				application.prefsEditor.putInt("BonusAppsViews", 0).commit();
			}
		}
		int bonusAppsViews = application.prefs.getInt("BonusAppsViews", 0);
		int bonusAppsLimit = application.getIntSetting("PUB.BonusAppsViewsLimit");
		if(bonusAppsLimit == 0) bonusAppsLimit = 2;
		int bonusAppsLastTime = application.prefs.getInt("BonusAppsLastTime", 0);
		int bonusAppsInterval = application.getIntSetting("PUB.BonusAppsIntervalSeconds");
		if(bonusAppsInterval == 0) {
			bonusAppsInterval = 86400 * 3;
		}

		// Bonus apps show only below the view limit and strictly after the interval. Example: a
		// last view 2 days ago is too soon under the 3-day default, while with no saved time (0)
		// any current time passes.
		if(bonusAppsViews >= bonusAppsLimit || (bonusAppsLastTime + bonusAppsInterval) >= application.currentTimeSeconds()) {
			// limited
			return false;
		}
		application.prefsEditor.putInt("BonusAppsViews", bonusAppsViews + 1).commit();
		application.prefsEditor.putInt("BonusAppsLastTime", application.currentTimeSeconds()).commit();
		// Set so that the pause caused by opening BonusAppsActivity does not upload the log.
		ownScreenLaunched = true;
		String facet = "OnLaunch";
		if(!onLaunch) facet = "OnExit";
		application.logAction("ACTION/BonusApps" + facet + "/" + (bonusAppsViews + 1));
		startActivityForResult(new Intent(this, BonusAppsActivity.class), 0);
		return true;
	}

	/**
	 * Picks one local ad from the settings PUB.LocalAds0 to PUB.LocalAds10 and shows it in a
	 * dialog, returning true once a line is chosen. backOut makes both buttons call onBackPressed
	 * afterwards.
	 */
	public boolean showLocalAd(final boolean backOut) {
		String hitsJson = application.prefs.getString("LocalAdsHits", "{}");
		JSONObject jsonObject = null;
		try {
			jsonObject = (JSONObject) new JSONTokener(hitsJson).nextValue();
		} catch(Exception e) {
			e.printStackTrace();
		}
		int adViewsLimit = application.getIntSetting("PUB.LocalAdsViewsLimit");
		int adClicksLimit = application.getIntSetting("PUB.LocalAdsClicksLimit");
		int adSecondsBetweenViews = application.getIntSetting("PUB.LocalAdsIntervalSeconds");
		JSONObject appMap = null;
		for(int i = 0; i <= 10; i++) {
			JSONObject newAppMap;
			String line = application.getSetting("PUB.LocalAds" + i);
			if(line == null) {
				continue;
			}
			newAppMap = new JSONObject();
			// The limit of 4 keeps any further tabs inside Weight. A line with fewer than four
			// fields fails at fields[1] inside the try below and is skipped.
			String[] fields = line.split("\t", 4);
			String url = fields[0];
			if(!url.matches("^(market|http|https)://.*$")) {
				continue;
			}
			// Stored hits are clicks:views:lastTime per URL. A line is skipped at its click or
			// view limit, or within the interval since its last hit. With a limit setting of 0,
			// every line is skipped whenever the stored hits parsed.
			if(jsonObject != null) {
				String hits = jsonObject.optString(url);
				String[] hitParts = {
						"0", "0", "0"
				};
				if(hits != null && hits.matches("^[0-9]+:[0-9]+:[0-9]+$")) {
					try {
						hitParts = hits.split(":");
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				int clickCount = Integer.parseInt(hitParts[0]);
				int viewCount = Integer.parseInt(hitParts[1]);
				int lastHitTime = Integer.parseInt(hitParts[2]);
				if(clickCount >= adClicksLimit || viewCount >= adViewsLimit || (lastHitTime + adSecondsBetweenViews) > application.currentTimeSeconds()) {
					continue;
				}
			}
			try {
				newAppMap.put("URL", url);
				newAppMap.put("Title", fields[1]);
				newAppMap.put("Main", fields[2]);
				newAppMap.put("Weight", fields[3]);
			} catch(Exception e) {
				e.printStackTrace();
				continue;
			}
			double random = Math.random();
			if(newAppMap.optDouble("Weight") > random) {
				appMap = newAppMap;
				break;
			}
		}
		if(appMap == null || (appMap.optString("Title").length() == 0 && appMap.optString("Main").length() == 0)) {
			return false;
		}
		final String finalURL = appMap.optString("URL");
		// Log keys use the URL with :// shortened to a single colon.
		final String finalURLShort = finalURL.replaceAll("://", ":");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(appMap.optString("Title"));
		builder.setMessage(appMap.optString("Main"));
		builder.setInverseBackgroundForced(true);
		final BaseActivity self = this;
		builder.setPositiveButton(application.getSetting("PUB.LocalAdsYesButton"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Records a click, then opens the URL with a VIEW intent.
					recordLocalAdHit(finalURL, true, false);
					ownScreenLaunched = false;
					application.logAction("ACTION/LocalAds/Yes");
					application.logAction("ACTION/LocalAds/" + finalURLShort + "/Yes");
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(finalURL));
					startActivity(intent);
					if(backOut) self.onBackPressed();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(application.getSetting("PUB.LocalAdsNoButton"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				application.logAction("ACTION/LocalAds/No");
				application.logAction("ACTION/LocalAds/" + finalURLShort + "/No");
				if(backOut) self.onBackPressed();
			}
		});
		AlertDialog alert = builder.create();
		try {
			alert.show();
			// The view is recorded after show. A failing show is only printed, and the method
			// still returns true.
			recordLocalAdHit(finalURL, false, true);
			application.logAction("ACTION/LocalAds/View");
			application.logAction("ACTION/LocalAds/" + finalURLShort + "/View");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Updates the stored clicks:views:time entry for url. Counts outside 0 to 100 restart at 0,
	 * and the time is set to now on clicks as well as views. Example: 2:5:t with view true becomes
	 * 2:6:now.
	 */
	public void recordLocalAdHit(String url, boolean click, boolean view) {
		if(url == null) return;
		String hitsJson = application.prefs.getString("LocalAdsHits", "{}");
		JSONObject jsonObject = null;
		try {
			jsonObject = (JSONObject) new JSONTokener(hitsJson).nextValue();
		} catch(Exception e) {
			e.printStackTrace();
		}
		String hits = jsonObject.optString(url);
		String[] hitParts = {
				"0", "0", "0"
		};
		if(hits != null && hits.matches("^[0-9]+:[0-9]+:[0-9]+$")) {
			try {
				hitParts = hits.split(":");
				if(hitParts[1] == null) {
					hitParts = new String[] {
							"0", "0", "0"
					};
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		int clickCount = Integer.parseInt(hitParts[0]);
		int viewCount = Integer.parseInt(hitParts[1]);
		if(clickCount < 0 || clickCount > 100) {
			clickCount = 0;
		}
		if(viewCount < 0 || viewCount > 100) {
			viewCount = 0;
		}
		if(click) {
			clickCount++;
		}
		if(view) {
			viewCount++;
		}
		try {
			jsonObject.put(url, clickCount + ":" + viewCount + ":" + application.currentTimeSeconds());
		} catch(Exception e) {
			e.printStackTrace();
		}
		application.prefsEditor.putString("LocalAdsHits", jsonObject.toString());
		application.prefsEditor.commit();
	}

	/**
	 * With the banner GONE, the timer treats it as hidden and keeps delaying the next reload.
	 */
	public void hideBanner() {
		View view = getBannerView();
		if(view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * In on-demand mode after a failed load, sets the accumulated time 10 seconds short of
	 * ML.PopupTimer, so maybeShowPopup becomes due again shortly. Example: a timer of 120 stores
	 * 110, and about 10 more seconds of use reach the threshold. The facet only changes the log
	 * name.
	 */
	public void restorePopupTimer(boolean appOpen) {
		String facet = "";
		int currentValue = application.getIntSetting("ML.PopupTimer");
		if(appOpen) {
			facet = "AppOpen";
		}
		if(application.getIntSetting("ML.PopupOnDemand") == 1 && currentValue > 0) {
			currentValue -= 10;
			application.logAction("ACTION/AdInterstitial" + facet + "LoadErrorPopupTimeRestore/" + currentValue);
			application.prefsEditor.putInt("PopupTimeTotal", currentValue);
			application.prefsEditor.putInt("PopupTimeLast", application.currentTimeSeconds());
			application.prefsEditor.commit();
		}
	}

}
