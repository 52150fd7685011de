/*
 * Turns an alarm broadcast into one notification. onReceive reads the message, title, target class
 * name, channel id and optional date type from the extras, then loads the class by name. It clears
 * existing notifications and posts one whose tap launches that activity. Any exception, including
 * missing extras, is printed and swallowed, so a bad broadcast posts nothing instead of crashing.
 */
package com.zalvonex.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.zalvonex.quotes.R;

import androidx.core.app.NotificationCompat;

/**
 * Creates the alarm notification
 */
public class AlarmNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// With no extras this is null, and the next line throws, which the outer catch
			// handles.
			Bundle extras = intent.getExtras();
			String contentMessage = extras.getString("notification_message");
			String ticker = extras.getString("notification_ticker");
			String activityClassName = extras.getString("notification_activity_class_name");
			String notificationChannelId = extras.getString("notification_channel_id");
			String dateType = extras.getString("notification_date_type");
			// strip a leading "class " prefix from the class name
			activityClassName = activityClassName.replace("class ", "");


			// A missing ticker falls back to "Update!", which becomes the notification title.
			if (ticker==null) {
				ticker = "Update!";				
			}
			
			final Class activityClass;
	        try {
	        	// The name must be fully qualified, for example "class com.x.Y" becomes "com.x.Y"
	        	// after stripping. If loading fails, the method returns without notifying.
	        	activityClass = Class.forName(activityClassName);
	        } catch (Exception e) {
		        e.printStackTrace();
	            return;
	        }
	


			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Together with the fixed id 0 used in notify, this leaves at most one notification
			// from this receiver on screen.
			nm.cancelAll();

			Intent notificationIntent = new Intent(context,activityClass);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.putExtra("notification_launch","local");
			// NEW_TASK is needed because a receiver context is not an activity. CLEAR_TOP reuses
			// an existing instance of the target and removes the activities above it.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			if (dateType != null){
				notificationIntent.putExtra("notification_date_type", dateType);
			}

			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the
			// tap carries this alarm's extras, such as the date type.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity( context,0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context, (String) null);
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher);   
			mBuilder.setSmallIcon(R.drawable.ic_status_bar_white);
			mBuilder.setLargeIcon(icon);
			mBuilder.setContentTitle( ticker);
			mBuilder.setContentIntent(pendingNotificationIntent);
			mBuilder.setPriority(Notification.PRIORITY_MAX);     // used for heads-up, audio effects
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE); // also requires VIBRATE permission
			mBuilder.setChannelId(notificationChannelId); // same ID as channel
			mBuilder.setContentText( contentMessage);

			nm.notify(0, mBuilder.build());            
            

		}catch(Exception e) { e.printStackTrace();}
	}
}
