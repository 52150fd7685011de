/*
 * Re-registers scheduled notifications after the device boots. It reads the saved schedule from
 * default shared preferences and hands it to the application's scheduleNotifications.
 */
package com.zalvonex.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Occurs when the device boots up
 */
public class BootUpReceiver extends BroadcastReceiver {
	public MainApplication application;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			this.application = (MainApplication) context.getApplicationContext();
			this.application.prefs = PreferenceManager.getDefaultSharedPreferences(this.application);

			// An absent key gives "[]", and any exception from reading or scheduling is printed
			// and dropped.
			String scheduledNotificationData = this.application.prefs.getString("ScheduledNotifications", "[]");			
			this.application.scheduleNotifications(scheduledNotificationData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
