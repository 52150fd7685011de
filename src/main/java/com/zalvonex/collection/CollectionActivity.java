/*
 * Shows the main category screen of a quote gallery: it fetches a categories JSON document in the
 * background, lists its categories, opens a gallery screen for a tapped item, and turns the
 * document's per-date "otd" and "otm" entries into local notification payloads. onCreate binds the
 * views; runLaunchChecks starts CategoryLoadTask, which stores the fetched document in
 * categoriesData and then calls populateViews on the UI thread. populateViews wires the action
 * icons, fills the list through loadCategoryList and calls scheduleNotifications, which only
 * proceeds once categoriesData is set. categoriesData and titleMap are the shared state;
 * QuotesActivity subclasses skip the banner, loading-state and ad-label steps.
 */
package com.zalvonex.collection;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import app.collection.ui.EventTracker;
import app.collection.ui.UpgradeNoClickListener;
import app.collection.ui.UpgradeYesClickListener;

import com.zalvonex.main.BonusAppsActivity;
import com.zalvonex.main.MainActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends MainActivity {

	/**
	 * Parsed categories document, written by CategoryLoadTask off the UI thread; null until a
	 * fetch succeeds, and stays null when both CDN URLs fail, in which case populateViews shows
	 * the network error and scheduling does nothing.
	 */
	public JSONObject categoriesData;
	/**
	 * Maps each display title shown in the list back to its raw category key; rebuilt by
	 * loadCategoryList and null when the document has no "titles" object.
	 */
	public JSONObject titleMap;

	public Button browseCategoriesButton;
	public Button browseBodyButton;
	public Button browseColorsButton;
	/**
	 * Set to the unlock label in populateViews, so it is null until categories load; hideBanner
	 * checks for that.
	 */
	public TextView proLabel;

	public ProgressBar progressBar;
	public ListView categoryListView;
	public TextView emptyView;

	/**
	 * Value of currentTimeSeconds at the last pass through scheduleNotifications; 0 means none
	 * yet.
	 */
	public int lastRefreshDay = 0;

	// GALLERY UI
	public static void toggleBrowseView(CollectionActivity activity) {
		// Flips between the browse-button panel and the category list; the unlock panel is hidden
		// in both directions, and only opening the panel is logged.
		TableLayout unlockView = (TableLayout) activity.findViewById(R.id.unlock_view);
		TableLayout browseButtons = (TableLayout) activity.findViewById(R.id.browse_buttons);
		if (browseButtons.getVisibility() == View.GONE) {
			activity.application.logAction("ACTION/BrowseBy");
			browseButtons.setVisibility(View.VISIBLE);
			unlockView.setVisibility(View.GONE);
			activity.categoryListView.setVisibility(View.GONE);
		} else {
			browseButtons.setVisibility(View.GONE);
			unlockView.setVisibility(View.GONE);
			activity.categoryListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the list contents with the array stored under the given key of categoriesData
	 * ("categories", "colors" or "body" from the buttons) and closes the browse panel.
	 */
	public static void openBrowseCategory(CollectionActivity activity, String category) {
		TableLayout browseButtons = (TableLayout) activity.findViewById(R.id.browse_buttons);
		activity.application.logAction("ACTION/BrowseBy/" + category);
		activity.loadCategoryList(category);
		browseButtons.setVisibility(View.GONE);
		activity.categoryListView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideBanner() {
		MainApplication app = application;	
		// Before populateViews has run the label update is skipped, but the superclass still runs;
		// once set, the label reads "Pro" while isAdLoaded is true.
		if (this.proLabel != null) {
			if (app.isAdLoaded()) {
				this.proLabel.setText("Pro");	
			} else {
				this.proLabel.setText("Upgrade");
			}
		}
		super.hideBanner();
	}

	@Override
	public JSONArray createNotificationPayloads(String className) {

		// Falls back to the superclass payloads whenever quote scheduling is off, the "otd" data
		// is missing, no daily time is stored, the date check fails or no notification survives
		// the filters.
		if (shouldScheduleQuotesNotifications()) {

			JSONArray payload = new JSONArray();

			// Daily data comes from the "otd" object and monthly from "otm"; both are looked up by
			// the date strings formatDate produces.
			final JSONObject otmData = getScheduleData("otm");
			final JSONObject otdData = getScheduleData("otd");

			if (otdData != null) {

				// SCHEDULE NOTIFICATIONS BASED ON ITEMS GET

				// Check pref for scheduled time. For now assume one time only (8:30 AM or 11PM or whatever the user entered).
				Date scheduledTime = null;
				String scheduledTimePref = this.application.prefs.getString("QuotesNotificationsTime", "");
				// The time is stored as "HH:mm"; joined to today's date with ":00" it becomes the
				// first alarm time from which every day offset is counted. A parse failure leaves
				// scheduledTime null.
				if (scheduledTimePref.contains(":")) {
					String initialDate = application.getTodayDate() + " " + scheduledTimePref + ":00";
					SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						scheduledTime = dateTimeFormat.parse(initialDate);
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}

				if (scheduledTime == null) {
					application.logAction("WARN/getScheduledNotificationContentOfTheDay/NoScheduledTime");
					application.logAction("WARN/maybeScheduleQuotesNotifications/NoScheduledTime");
					payload = null;
				} else {

					// Only the first two characters of getTodayDate are checked; unless they
					// contain "20", no payload is built.
					String todayPrefix = application.getTodayDate().substring(0, 2);
					if ((todayPrefix == null) || !todayPrefix.contains("20")) {
						payload = null;
					} else {

						// Number of daily days to schedule: zero or negative uses 30 and anything
						// above 100 is capped at 100, so the daily pass covers days 1 to
						// notifCount.
						int notifCount = application.getIntSetting("FEATURE.QuotesNotificationsLimit");
						if (notifCount <= 0) {
							notifCount = 30;
						}
						if (notifCount > 100) {
							notifCount = 100;
						}

						this.application.logAction("ACTION/QuotesNotificationsSchedule/Yes");

						// Text for generic-fill notifications; without a setting it becomes "Daily
						// " plus the NAME setting, or "Daily Update".
						String defaultMessage = application.getSetting("FEATURE.QuotesNotificationsScheduleGenericMessage");
						if (defaultMessage == null) {
							String appName = application.getSetting("NAME");
							if (appName == null) {
								appName = "Update";
							}
							defaultMessage = ("Daily " + appName);
						}

						// When 1, days without usable text get the default message instead of
						// being skipped (see the checks below).
						int genericFill = application.getIntSetting("FEATURE.QuotesNotificationsScheduleGenericFill");

						// Used as both title and ticker, with the same "Daily ..." fallback as the
						// default message.
						String title = application.getSetting("FEATURE.QuotesNotificationsScheduleTitle");
						if (title == null) {
							String appName = application.getSetting("NAME");
							if (appName == null) {
								appName = "Update";
							}
							title = ("Daily " + appName);
						}

						int nowSeconds = application.currentTimeSeconds();
						long currentTime = System.currentTimeMillis();

						// Caps how many generic messages the daily pass may insert; zero means 3.
						int genericLimit = application.getIntSetting("FEATURE.QuotesNotificationsGenericLimit");
						if (genericLimit == 0) {
							genericLimit = 3;
						}

						int scheduledCount = 0;
						int monthlyCount = 0;
						int dailyCount = 0;
						int genericCount = 0;

						int pass = 0;

						// Holds the last day index the daily pass reached with a formatted date
						// key; stays 0 if the daily pass never got one, so the monthly pass then
						// starts at day 0.
						int lastDailyOffset = 0;
						// Pass 0 is daily (otd, dailyPass 1). Pass 1 is monthly (otm, dailyPass 0). The
						// monthly pass depends on lastDailyOffset, which the daily pass sets, so the
						// order matters.
						for (pass = 0; pass < 2; ++pass) {

							JSONObject scheduleData = null;
							String dateType = "";
							int dailyPass = 0;

							if (pass == 0) {
								scheduleData = otdData;
								dailyPass = 1;
								dateType = "Daily";
							} else if (pass == 1) {
								scheduleData = otmData;
								dailyPass = 0;
								dateType = "Monthly";
							} else {
								break;
							}
							// Data without a monthly part has no monthly pass.
							if (scheduleData == null) {
								continue;
							}

							// Daily items start at day 1; monthly items go on from the last daily day.
							int startAt = 1;
							// Example: notifCount 30 gives days 1 to 30 for the daily pass; the
							// monthly pass runs from lastDailyOffset up to day 394, so it visits
							// the last daily day again.
							int endAt = 1 + notifCount;
							if (dailyPass == 0) {
								startAt = lastDailyOffset;
								endAt = 395;
							}

							for (int i = startAt; i < endAt; ++i) {

								// Day offset in seconds, e.g. day 3 is 259200; added to nowSeconds
								// for the date key and, times 1000, to scheduledTime for the
								// alarm. The largest, day 394, is 34041600 and fits an int.
								int offsetTime = i * 24 * 60 * 60;
								String dateKey = application.formatDate(nowSeconds + offsetTime);

								// Days whose date cannot be formatted are skipped entirely and do
								// not advance lastDailyOffset.
								if (dateKey != null) {

									if (dailyPass != 0) {
										lastDailyOffset = i;
									}

									JSONObject entry = null;
									// Missing date keys give null; optString returns an empty
									// string for missing fields, so emptiness rather than null
									// marks absent text below.
									entry = scheduleData.optJSONObject(dateKey);

									JSONObject notification = new JSONObject();
									try {

										// notification_message
										// notification_image
										// notification_activity_class_name
										// notification_target_alarm_millis

										String message = null;
										String image = null;
										// A missing day is skipped in the monthly pass; in the
										// daily pass it is logged and carries on with a null
										// message, which only generic fill can rescue.
										if (entry == null) {
											if (dailyPass == 0) {
												continue;
											}
											EventTracker.trackEvent("WARN/maybeScheduleQuotesNotifications/NoFutureData/", dateKey, this.application);
										} else {

											message = entry.optString("notif");
											image = entry.optString("notif_image");
											// A daily entry with neither text nor image is skipped
											// outright, before generic fill is considered.
											if (((message == null) || (message.length() == 0)) && ((image == null) || (image.length() == 0)) && (dailyPass != 0)) {
												EventTracker.trackEvent("WARN/maybeScheduleQuotesNotifications/NoFutureNotif/", dateKey, this.application);
												continue;
											}

										}

										// Image-only entries need text: generic fill supplies the
										// default message, otherwise the day is dropped.
										if ((image != null) && (image.length() > 0) && ((message == null) || (message.length() == 0))) {
											if (genericFill == 1) {
												message = defaultMessage;
											} else {
												continue;
											}
										}

										// With generic fill on, a missing message or the final day
										// index gets the default text; with notifCount 30, day 30
										// always uses it. Once more than genericLimit days have
										// been filled (the fourth with the default of 3), the
										// break ends the daily pass and the monthly pass starts
										// from that day.
										if ((dailyPass != 0) && (genericFill == 1)) {
											// No note today or timed out, so insert
											// a
											// "generic-type" notification
											// (good for o/s people :)
											if ((message == null) || (i >= notifCount)) {
												message = defaultMessage;
												++genericCount;
												if (genericCount > genericLimit) {
													break;
												}
											}
										}

										if (message != null) {
											// Alarm time is the stored daily time plus the day
											// offset, so 08:30 with day 1 gives tomorrow at 08:30;
											// times already past are dropped.
											long realTime = scheduledTime.getTime() + offsetTime * 1000L;
											if (realTime < currentTime) {
												continue;
											}
											notification.put("notification_message", message);

											// image is null only for days with no entry, so
											// entries without an image still carry an empty image
											// string.
											if (image != null) {
												notification.put("notification_image", image);
											}
											// notification_date_type uses the same name
											// handleNotificationLaunch reads to choose the gallery
											// category.
											notification.put("notification_activity_class_name", className);
											notification.put("notification_target_alarm_millis", realTime);
											notification.put("notification_channel_id", this.getPackageName());
											notification.put("notification_title", title);
											notification.put("notification_ticker", title);
											notification.put("notification_date_type", dateType);

											++scheduledCount;
											if (dailyPass != 0) {
												++dailyCount;
											}
											if (dailyPass == 0) {
												++monthlyCount;
											}

										} else {
											continue;
										}

										// Only notifications that passed every check get here;
										// each skip above uses continue and adds nothing.
										payload.put(notification);

									} catch (Exception exc) {
										// A JSON failure drops only this day.
										exc.printStackTrace();
										continue;
									}
								}
							}
						}

						// An empty result is turned into null so the superclass payloads are used
						// instead; otherwise the counts are logged.
						if (payload.length() == 0) {
							payload = null;
						} else {
							this.application.logAction("ACTION/NotificationsScheduled/" + scheduledCount);
							this.application.logAction("ACTION/NotificationsScheduledDaily/" + dailyCount);
							this.application.logAction("ACTION/NotificationsScheduledMonthly/" + monthlyCount);
						}
					}
				}
			} else {
				payload = null;
			}

			if (payload == null) {
				return super.createNotificationPayloads(className);
			} else {
				return payload;
			}

		} else {
			return super.createNotificationPayloads(className);
		}

	}

	@Override
	public void runLaunchChecks() {
		super.runLaunchChecks();

		// QuotesActivity subclasses skip the banner; every call starts a new categories fetch.
		if (!(this instanceof QuotesActivity)) {
			this.loadBanner(null);
		}

		new CategoryLoadTask().execute();
	}

	@Override
	public void scheduleNotifications() {
		if (categoriesData == null) {
			return;
		}
		// Runs only when lastRefreshDay differs from both the current currentTimeSeconds value and
		// the one before it; the earlier return waits for categoriesData because the payloads are
		// built from it.
		boolean refresh = ((lastRefreshDay != application.currentTimeSeconds()) && (lastRefreshDay != (application.currentTimeSeconds() - 1)));
		if (!refresh) {
			return;
		}
		lastRefreshDay = application.currentTimeSeconds();
		super.scheduleNotifications();
	}

	@Override
	public void reconfigure() {
		// Returns the list to its loading state (no adapter, "Loading..." text, progress section
		// shown) before the superclass runs; QuotesActivity subclasses keep their views.
		if (!(this instanceof QuotesActivity)) {
			categoryListView.setEmptyView(emptyView);
			categoryListView.setAdapter(null);
			progressBar.setIndeterminate(true);
			emptyView.setText("Loading...");

			LinearLayout progressSection = (LinearLayout) findViewById(R.id.progress_section);
			progressSection.setVisibility(View.VISIBLE);
		}
		super.reconfigure();
	}

	@Override
	public void onBackPressed() {
		TableLayout unlockView = (TableLayout) findViewById(R.id.unlock_view);

		// While the unlock panel is visible, back opens the upgrade dialog and hides the panel
		// instead of leaving the screen.
		if ((unlockView != null) && (unlockView.getVisibility() == View.VISIBLE)) {
			showUpgradeDialog();
			unlockView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Only view references and labels are set here; listeners are attached in populateViews
		// once data has loaded.
		categoryListView = (ListView) findViewById(R.id.category_list);

		String title = application.getSetting("VIEW.Title");
		if (title != null) {
			TextView tv = (TextView) findViewById(R.id.main_title);
			tv.setText(title);
			application.scaleTextSize(tv);
		}

		String actionBgColor = this.application.getSetting("VIEW.ActionBarColor");
		if (actionBgColor != null) {
			try {
				// Long.decode accepts forms like "0xFF000000"; the cast keeps the low 32 bits, so
				// 4278190080 becomes -16777216, the ARGB int for opaque black. A bad value is
				// logged and the background is left unchanged.
				long v = Long.decode(actionBgColor);
				int color = (int) v;
				this.application.actionBarColor = color;
				TableLayout tableLayout = (TableLayout) findViewById(R.id.main_action_bar);
				tableLayout.setBackgroundColor(color);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setIndeterminate(true);

		emptyView = (TextView) findViewById(R.id.empty_list_view);
		application.scaleTextSize(emptyView);
		categoryListView.setEmptyView(emptyView);

		browseColorsButton = (Button) findViewById(R.id.button_browse_colors);
		browseBodyButton = (Button) findViewById(R.id.button_browse_body);
		browseCategoriesButton = (Button) findViewById(R.id.button_browse_category);
		// The colour and body buttons start hidden; populateViews shows each only when its array
		// has at least 3 entries.
		browseColorsButton.setVisibility(View.GONE);
		browseBodyButton.setVisibility(View.GONE);

		String colorLabel = application.getSetting("GALLERY.BrowseColorsName");
		String categoryLabel = application.getSetting("GALLERY.BrowseCategoriesName");
		String bodyLabel = application.getSetting("GALLERY.BrowseBodyName");
		if (colorLabel != null) {
			this.browseColorsButton.setText(colorLabel);
		}
		if (categoryLabel != null) {
			this.browseCategoriesButton.setText(categoryLabel);
		}
		if (bodyLabel != null) {
			this.browseBodyButton.setText(bodyLabel);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returns early until the categories are loaded, so the first real scheduling comes from
		// populateViews.
		scheduleNotifications();

		if (!(this instanceof QuotesActivity)) {
			if (application.isAdLoaded()) {
				hideBanner();
			}
		}
	}

	public JSONObject getScheduleData(String timeframe) {

		// Only the "otd" and "otm" keys are served; any other key, or no document yet, yields
		// null.
		if (timeframe.equals("otd") || timeframe.equals("otm")) {
			// Okay at least it is a valid key...
		} else {
			return null;
		}

		if (this.categoriesData != null) {
			try {

				return this.categoriesData.optJSONObject(timeframe);

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}

	}

	public void populateViews() {

		// Both CDN fetches failed: show the error, stop the spinner and return with no listeners
		// wired, so the list and icons stay inactive.
		if (this.categoriesData == null) {

			emptyView.setText("A network error occured.\n Please try again later.\n");
			emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			progressBar.setIndeterminate(false);
			return;

		} else {

			scheduleNotifications();

		}

		LinearLayout progressSection = (LinearLayout) findViewById(R.id.progress_section);
		progressSection.setVisibility(View.GONE);

		categoryListView.setClickable(true);

		final CollectionActivity self = this;

		categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row shows a display title; titleMap turns it back into the raw category key.
				// getString throws for titles not in the map, which is caught and leaves the shown
				// text as the key.
				String itemValue = categoryListView.getItemAtPosition(position).toString();
				String itemValueReal = itemValue;

				try {
					if (titleMap != null) {
						String itemValueMaybe = titleMap.getString(itemValue);
						if (itemValueMaybe != null) {
							itemValueReal = itemValueMaybe;
						}
					}
				} catch (Exception exc) {

				}

				int galleryTypeLock = application.getIntSetting("FEATURE.GalleryTopicsLock");

				// Marks that this screen opened the next one, as every internal navigation in this
				// class does.
				self.ownScreenLaunched = true;
				Intent intent = new Intent(parent.getContext(), CollectionGalleryActivity.class);
				// category carries the raw key, categoryDisplay the shown title.
				intent.putExtra("category", itemValueReal);
				intent.putExtra("categoryDisplay", itemValue);
				startActivityForResult(intent, 0);
			}
		});

		TableLayout unlockView = (TableLayout) findViewById(R.id.unlock_view);
		unlockView.setVisibility(View.GONE);

		ImageView iconFav = ((ImageView) findViewById(R.id.i_action_favorites));
		iconFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.ownScreenLaunched = true;

				Intent intent = new Intent(v.getContext(), CollectionGalleryActivity.class);
				// Favorites is a fixed category name, sent without a categoryDisplay extra.
				intent.putExtra("category", "Favorites");
				startActivityForResult(intent, 0);
			}
		});

		TextView iconFavLabel = (TextView) findViewById(R.id.t_action_favorites);
		application.scaleTextSize(iconFavLabel);
		iconFavLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.ownScreenLaunched = true;

				Intent intent = new Intent(v.getContext(), CollectionGalleryActivity.class);
				intent.putExtra("category", "Favorites");
				startActivityForResult(intent, 0);
			}
		});

		// AD UI ----------
		ImageView iconBonus = ((ImageView) findViewById(R.id.i_action_bonus));
		TextView iconBonusLabel = (TextView) findViewById(R.id.t_action_bonus);
		application.scaleTextSize(iconBonusLabel);
		ImageView iconSetting = ((ImageView) findViewById(R.id.i_action_settings));
		TextView iconSettingLabel = (TextView) findViewById(R.id.t_action_settings);
		application.scaleTextSize(iconSettingLabel);

		// With quote scheduling on, this slot shows the schedule settings icon; otherwise it shows
		// bonus apps when PUB.BonusApps is 1, or neither.
		if (application.getIntSetting("FEATURE.QuotesNotificationsSchedule") == 1) {
			iconBonus.setVisibility(View.GONE);
			iconBonusLabel.setVisibility(View.GONE);
			iconSetting.setVisibility(View.VISIBLE);
			iconSettingLabel.setVisibility(View.VISIBLE);
			iconSetting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.ownScreenLaunched = true;
					self.application.logAction("ACTION/QuotesScheduleMainClick");
					self.openQuotesSchedule();
				}
			});
			iconSettingLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.ownScreenLaunched = true;
					self.application.logAction("ACTION/QuotesScheduleMainClick");
					self.openQuotesSchedule();
				}
			});
		} else {

			if (application.getIntSetting("PUB.BonusApps") == 1) {
				iconBonus.setVisibility(View.VISIBLE);
				iconBonusLabel.setVisibility(View.VISIBLE);
				iconSetting.setVisibility(View.GONE);
				iconSettingLabel.setVisibility(View.GONE);
				iconBonus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						self.ownScreenLaunched = true;
						self.application.logAction("ACTION/BonusAppsMainClick");
						Intent intent = new Intent(v.getContext(), BonusAppsActivity.class);
						startActivityForResult(intent, 0);
					}
				});
				iconBonusLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						self.ownScreenLaunched = true;
						self.application.logAction("ACTION/BonusAppsMainClick");
						Intent intent = new Intent(v.getContext(), BonusAppsActivity.class);
						startActivityForResult(intent, 0);
					}
				});
			} else {
				iconBonus.setVisibility(View.GONE);
				iconBonusLabel.setVisibility(View.GONE);
				iconSetting.setVisibility(View.GONE);
				iconSettingLabel.setVisibility(View.GONE);
			}

		}

		ImageView iconShare = ((ImageView) findViewById(R.id.i_action_share));
		iconShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.application.logAction("ACTION/ShareMainClick");
				self.shareApp();
			}
		});

		TextView iconShareLabel = (TextView) findViewById(R.id.t_action_share);
		application.scaleTextSize(iconShareLabel);
		iconShareLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.application.logAction("ACTION/ShareMainClick");
				self.shareApp();
			}
		});

		ImageView iconBrowse = ((ImageView) findViewById(R.id.i_action_browse));
		TextView iconBrowseLabel = (TextView) findViewById(R.id.t_action_browse);
		application.scaleTextSize(iconBrowseLabel);
		// Any non-zero GALLERY.BrowseByOff hides the browse icon and label.
		int browseByOff = application.getIntSetting("GALLERY.BrowseByOff");
		if (browseByOff == 0) {
			iconBrowse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.toggleBrowseView(self);
				}
			});
			iconBrowseLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.toggleBrowseView(self);
				}
			});
		} else {
			iconBrowse.setVisibility(View.GONE);
			iconBrowseLabel.setVisibility(View.GONE);
		}

		browseCategoriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				self.openBrowseCategory(self, "categories");
			}
		});

		if (this.categoriesData != null) {
			try {

				// getJSONArray throws when the key is missing; the empty catch then leaves the
				// button hidden.
				JSONArray colorsData = this.categoriesData.getJSONArray("colors");
				if (colorsData != null) {
					if (colorsData.length() >= 3) {
						browseColorsButton.setVisibility(View.VISIBLE);
						browseColorsButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								self.openBrowseCategory(self, "colors");
							}
						});
					}
				}
			} catch (Exception e) {

			}

			try {

				JSONArray bodyData = this.categoriesData.getJSONArray("body");
				if (bodyData != null) {
					if (bodyData.length() >= 3) {
						browseBodyButton.setVisibility(View.VISIBLE);
						browseBodyButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								self.openBrowseCategory(self, "body");
							}
						});
					}
				}
			} catch (Exception e) {
			}
		}

		ImageView iconUnlock = (ImageView) findViewById(R.id.i_action_unlock);

		iconUnlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeDialog();
			}
		});

		TextView iconUnlockLabel = (TextView) findViewById(R.id.t_action_unlock);
		application.scaleTextSize(iconUnlockLabel);
		iconUnlockLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpgradeDialog();
			}
		});
		// From here on hideBanner can update this label.
		proLabel = iconUnlockLabel;

		iconUnlock.setVisibility(View.VISIBLE);

		iconUnlockLabel.setVisibility(View.VISIBLE);
		// Same text hideBanner sets when an ad is loaded.
		if (application.isAdLoaded()) {
			iconUnlockLabel.setText("Pro");
		}

		// Buy Now button
		Button buyNowBtn = (Button) findViewById(R.id.button_buy_now);
		buyNowBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the APB.URL setting with ACTION_VIEW.
				String linkPro = application.getSetting("APB.URL");
				application.logAction("ACTION/UnlockProBuyMain");
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(linkPro));
				startActivity(i);
			}
		});

		// The list starts on the "categories" array.
		loadCategoryList("categories");

		// A launch from a local notification opens the gallery directly and marks the launch popup
		// as seen, which keeps the schedule prompt below from appearing.
		boolean launchedViaNotification = handleNotificationLaunch();
		if (launchedViaNotification) {
			application.viewedPopupOnLaunch = true;
		}

		if (!application.viewedPopupOnLaunch) {
			scheduleNotificationsIfNeeded();
		}

	}

	/**
	 * Used for notification launches; passes only the category extra.
	 */
	public void openGallery(String category) {

		ownScreenLaunched = true;

		Intent intent = new Intent(this, CollectionGalleryActivity.class);
		intent.putExtra("category", category);
		startActivityForResult(intent, 0);
	}

	/**
	 * True once QuotesScheduleActivity has stored a daily time as "HH:mm".
	 */
	public boolean isQuotesScheduleSet() {
		return application.prefs.getString("QuotesNotificationsTime", "").contains(":");
	}

	/**
	 * Never prompts when scheduling is off or a time is already stored. With no time stored: 0
	 * past tries prompts; 1 past try prompts only when FEATURE.QuotesNotificationsScheduleTryAgain
	 * is 1 and the app was installed more than 86400 seconds ago; 2 or more never prompts. Returns
	 * true only when a prompt was queued.
	 */
	public boolean scheduleNotificationsIfNeeded() {
		final CollectionActivity owner = this;

		if (application.getIntSetting("FEATURE.QuotesNotificationsSchedule") == 0) {
			return false;
		}

		boolean bailOut = false;
		boolean scheduleSet = isQuotesScheduleSet();
		if (!scheduleSet) {
			int scheduleTries = this.application.prefs.getInt("QuotesNotificationsTries", 0);
			if (scheduleTries >= 2) {
				bailOut = true;
			} else {
				if (scheduleTries == 0) {
					bailOut = false;
					application.logAction("ACTION/QuotesNotificationsTriedFalse/" + scheduleTries);
				} else {

					int retry = application.getIntSetting("FEATURE.QuotesNotificationsScheduleTryAgain");
					if (retry == 1) {
						if (scheduleTries == 1) {
							long secondsInstalled = application.getSecondsSinceInstall();
							if (secondsInstalled > 24 * 60 * 60) {
								bailOut = false;
								application.logAction("ACTION/QuotesNotificationsTriedFalse/" + scheduleTries);
							} else {
								bailOut = true;
							}
						} else {
							bailOut = true;
						}
					} else {
						bailOut = true;
					}
				}

			}
		} else {
			bailOut = true;
		}

		if (!bailOut) {

			// Delay before the prompt; zero or negative uses 5 seconds.
			int delaySeconds = application.getIntSetting("FEATURE.QuotesNotificationsStartDelay");
			if (delaySeconds <= 0) {
				delaySeconds = 5;
			}

			try {

				final int finalDelaySeconds = delaySeconds;

				// A plain thread sleeps for the delay, counts the try under
				// QuotesNotificationsTries, the name the checks above read on later launches, and
				// then calls openQuotesSchedule from that thread.
				new Thread(new Runnable() {
					public void run() {

						try {
							Thread.sleep(1000 * (long) finalDelaySeconds);
						} catch (Exception exc) {
							exc.printStackTrace();
						}

						application.logAction("ACTION/QuotesScheduledInitShow");

						application.logAction("ACTION/QuotesNotificationsScheduleLaunch");
						application.incrementCounter("QuotesNotificationsTries");
						owner.openQuotesSchedule();
					}
				}).start();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			return true;
		} else {
			return false;
		}

	}

	public boolean handleNotificationLaunch() {

		if (this.launchIntent == null) {
			return false;
		}

		// Only launches whose notification_launch extra contains "local" are handled: the
		// "Monthly" date type opens the Popular gallery, anything else New. Other launch types are
		// logged and return false.
		String launchType = this.launchIntent.getStringExtra("notification_launch");
		if (launchType != null) {
			if (launchType.contains("local")) {
				String category = "New";
				String type = this.launchIntent.getStringExtra("notification_date_type");
				if (type != null) {
					if (type.equals("Monthly")) {
						category = "Popular";
					}
				}
				application.logAction("ACTION/NotificationsLaunch/Gallery" + category + "Category");
				this.openGallery(category);
				return true;
			} else {
				application.logAction("WARN/NotificationsUnknown/" + this.launchIntent.getExtras());
			}
		}

		return false;
	}

	public void showUpgradeDialog() {
		application.logAction("ACTION/UpgradeMain");

		// PAYMENTS.InApp 1 hands off to the ad manager's purchase screen when one exists;
		// otherwise the legacy dialog is built.
		int inAppPayments = application.getIntSetting("PAYMENTS.InApp");
		if (inAppPayments == 1) {
			application.logAction("ACTION/UpgradeMainPayments");
			if (application.adManager != null) {
				application.adManager.showPurchaseScreen(this, "Main");
			}
		} else {
			// Old upgrade pro dialog.
			application.logAction("ACTION/UpgradeMainLegacy");

			int keepImageLimit = application.getIntSetting("FEATURE.KeepImageLimit");
			String keepImageLimitMessage = application.getSetting("FEATURE.KeepImageLimitMessage");

			String upgradeAppName = application.getSetting("APB.Name");
			String upgradeBundleUrl;
			if (upgradeAppName == null) {
				upgradeAppName = application.getSetting("NAME");
			}
			// APB.Name falls back to NAME. In the message, %@ becomes the app name and %L the
			// image limit, so "Keep more than %L images in %@" with limit 20 reads "Keep more than
			// 20 images in" plus the name.
			String upgradeTitle = "Upgrade to " + upgradeAppName + "!";
			String upgradeMessage = keepImageLimitMessage;
			upgradeMessage = upgradeMessage.replaceAll("%@", upgradeAppName + "");
			upgradeMessage = upgradeMessage.replaceAll("%L", keepImageLimit + "");
			upgradeBundleUrl = application.getSetting("APB.URL");
			AlertDialog.Builder upgradeDialogBuilder = new AlertDialog.Builder(this);
			upgradeDialogBuilder.setCancelable(true);

			upgradeDialogBuilder.setTitle(upgradeTitle);
			upgradeDialogBuilder.setMessage(upgradeMessage);
			upgradeDialogBuilder.setInverseBackgroundForced(true);
			upgradeDialogBuilder.setPositiveButton("Upgrade!", new UpgradeYesClickListener(this, upgradeBundleUrl));
			upgradeDialogBuilder.setNegativeButton("No Thanks", new UpgradeNoClickListener(this));
			AlertDialog upgradeDialog = upgradeDialogBuilder.create();
			// show() failures are logged and the dialog is dropped.
			try {
				upgradeDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the list from the array under categoryType. With "titles" present, each key that
	 * has a title is shown by it and titleMap records title to key: keys ["love"] with titles
	 * {"love":"Love Quotes"} list "Love Quotes" and map it back to "love". Keys without a title
	 * are shown raw.
	 */
	public final void loadCategoryList(String categoryType) {
		ArrayList<String> titleList = new ArrayList<String>();
		JSONArray catData = null;

		try {

			// Reset each call so mappings from an earlier list do not survive; a missing "titles"
			// object or null categoriesData leaves it null.
			this.titleMap = null;
			JSONObject titleObject = null;
			try {
				titleObject = this.categoriesData.getJSONObject("titles");
				if (titleObject != null) {
					this.titleMap = new JSONObject();
				}
			} catch (Exception exc) {

			}

			catData = this.categoriesData.getJSONArray(categoryType);

			int galleryTypeLock = application.getIntSetting("FEATURE.GalleryTopicsLock");
			for (int a = 0; a < catData.length(); ++a) {
				boolean add = true;

				if (titleObject != null) {
					try {
						String title = titleObject.getString(catData.getString(a));
						if (title != null) {
							this.titleMap.put(title, catData.getString(a));
							titleList.add(title);
							add = false;
						}
					} catch (Exception exc) {

					}
				}

				if (add) {
					titleList.add(catData.getString(a));
				}

			}
		} catch (Exception exc) {
			// A missing array or null categoriesData ends here without touching the current
			// adapter.
			exc.printStackTrace();
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(CollectionActivity.this, R.layout.category_row, titleList);
		categoryListView.setAdapter(adapter);
	}

	/**
	 * Fetches the categories document off the UI thread and hands over to populateViews, which
	 * onPostExecute runs on the UI thread.
	 */
	public class CategoryLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {

			MainApplication app = CollectionActivity.this.application;

			JSONObject categoriesData = null;

			try {
				String baseUrl = app.getSetting("CDN.URL");
				String dirPrefix = app.getSetting("CDN.DirectoryPrefix");
				// Tries CDN.URL, then CDN.URL2 if the first fetch returns null, both with the same
				// directory prefix (empty when unset) and the file name categories.js; the version
				// and timeout arguments are passed as given.
				if (baseUrl != null) {
					if (dirPrefix == null)
						dirPrefix = "";
					String fullUrl = baseUrl + "/" + dirPrefix + "categories.js";
					int timeoutLocal = 0;
					int version = 2;
					categoriesData = app.fetchJson(fullUrl, version, timeoutLocal);
					// The field is written here on the background thread, before onPostExecute
					// reads it.
					CollectionActivity.this.categoriesData = categoriesData;

					if (categoriesData == null) {
						// Try the backup CDN.
						baseUrl = app.getSetting("CDN.URL2");
						if (baseUrl != null) {
							fullUrl = baseUrl + "/" + dirPrefix + "categories.js";
							categoriesData = app.fetchJson(fullUrl, version, timeoutLocal);
							CollectionActivity.this.categoriesData = categoriesData;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// Runs even when both fetches failed; populateViews then shows the network error.
			CollectionActivity.this.populateViews();
		}
	}
}
