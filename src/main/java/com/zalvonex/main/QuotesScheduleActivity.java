/*
 * Lets the user turn the daily quote notification on or off and pick its time. onCreate fills the
 * title, body and button labels from settings with built-in defaults, and sets the time picker
 * from the stored QuotesNotificationsTime or 08:00. The keep button saves the picked time as HH:mm
 * and sets QuotesNotificationsEnabled to 1. It then closes the screen, or shows a dialog pointing
 * to settings when areNotificationsEnabled() is false. The disable button stores 0 and closes.
 */
package com.zalvonex.main;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalvonex.quotes.R;

import app.gallery.net.NotificationSettingsListener;
import app.gallery.net.ScheduleNoLaunchListener;
import app.collection.ui.EventTracker;

public class QuotesScheduleActivity extends BaseActivity
{
    @Override
    public void onBackPressed()
    {
        application.logAction("ACTION/QuotesScheduleActivityBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quotes_schedule_activity);




        final TextView titleTextView = findViewById(R.id.quotes_schedule_title);

        application.scaleTextSize(titleTextView);

        // The title defaults to "Daily " plus the NAME setting ("Daily Notifications" when NAME is
        // unset), and the FEATURE.QuotesScheduleHeader setting replaces it entirely.
        String settingName = application.getSetting("NAME");

        if(settingName == null)
          settingName = "Notifications";
          
        String titleString = "Daily " + settingName;

        String headerSetting = application.getSetting("FEATURE.QuotesScheduleHeader");

        if(headerSetting != null)
          titleString = headerSetting;


        if(titleString != null) titleTextView.setText(titleString);

        final TextView bodyTextView = findViewById(R.id.schedule_body);
        application.scaleTextSize(bodyTextView);

        String bodyString = "What is the best time of day for some inspiration?  You will receive a daily update at this time";
        // A FEATURE.QuotesScheduleBody setting replaces the built-in body text.
        String bodySetting = application.getSetting("FEATURE.QuotesScheduleBody");

        if(bodySetting != null)
          bodyString = bodySetting;

        if(bodyString != null) bodyTextView.setText(bodyString);

        final ImageView backButton = findViewById(R.id.button_close);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                application.logAction("ACTION/QuotesScheduleActivityClose");
                onBackPressed();
            }
        });




        final Button keepButton = findViewById(R.id.schedule_button_keep);
        // A final reference lets the anonymous listeners below reach this activity and its
        // application.
        final QuotesScheduleActivity quotesScheduleActivity = this;
        keepButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View choiceButton)
            {
                TimePicker timePicker = (TimePicker)quotesScheduleActivity.findViewById(R.id.schedule_time_picker);

                // Both parts are zero-padded to two digits, giving the HH:mm form read back at the
                // end of onCreate; hour 7 and minute 5 give "07:05". getCurrentHour is on a 0 to
                // 23 scale.
                String timeString = String.format("%02d", timePicker.getCurrentHour()) + ":" + String.format("%02d", timePicker.getCurrentMinute());

                if (timeString.contains(":"))
                {
                    // Only the hour goes into the action log, as in
                    // ACTION/QuotesNotificationsTime/07.
                    quotesScheduleActivity.application.logAction("ACTION/QuotesNotificationsTime/" + String.format("%02d", timePicker.getCurrentHour()));
                    quotesScheduleActivity.application.prefsEditor.putString("QuotesNotificationsTime", timeString);
                }
                else
                {
                    EventTracker.trackEvent("WARN/enableQuoteScheduledTime/InvalidTime/", timeString, quotesScheduleActivity.application);
                }

                quotesScheduleActivity.application.logAction("ACTION/QuotesScheduledEnabled/Yes");
                quotesScheduleActivity.application.prefsEditor.putInt("QuotesNotificationsEnabled", 1);
                // This one commit writes both the time staged above and the enabled flag.
                quotesScheduleActivity.application.prefsEditor.commit();

                // The enabled flag stays at 1 even when notifications are blocked; this handler
                // then only shows the dialog and does not close the screen.
                if(!quotesScheduleActivity.areNotificationsEnabled())
                {
                    quotesScheduleActivity.application.logAction("ACTION/QuotesScheduledEnabled/Yes/NoPermissions");

                    AlertDialog.Builder builder = new AlertDialog.Builder(quotesScheduleActivity);

                    builder.setCancelable(true);


                    builder.setTitle("Enable Notifications");

                    builder.setMessage("Please enable your notifications to receive daily updates, you can find this in Settings.");


                    builder.setInverseBackgroundForced(true);

                    builder.setPositiveButton("Settings", new NotificationSettingsListener(quotesScheduleActivity, quotesScheduleActivity));

                    builder.setNegativeButton("Cancel", new ScheduleNoLaunchListener(quotesScheduleActivity));


                    AlertDialog alert = builder.create();

                    // If showing the dialog throws, the error is printed instead of escaping the
                    // click handler.
                    try
                    {
                        alert.show();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }


                }
                else
                {
                    quotesScheduleActivity.onBackPressed();
                }



            }
        });

        final Button disableButton = findViewById(R.id.schedule_button_disable);
        disableButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View choiceButton)
            {
                // Stores 0 before closing and leaves the saved time unchanged.
                quotesScheduleActivity.application.prefsEditor.putInt("QuotesNotificationsEnabled", 0);
                quotesScheduleActivity.application.prefsEditor.commit();
                quotesScheduleActivity.application.logAction("ACTION/QuotesScheduledEnabled/No");

                quotesScheduleActivity.onBackPressed();

            }
        });

        String quotesNotificationButtonText = "Daily Update";

        String customQuotesNotificationButtonText = application.getSetting("FEATURE.QuotesNotificationsScheduleButtonText");

        if(customQuotesNotificationButtonText != null)
          quotesNotificationButtonText = customQuotesNotificationButtonText;


        // The labels depend on canScheduleQuotes(): Keep and Disable when it returns true, Enable
        // and No Thanks otherwise. Each label uses "Daily Update" or the
        // FEATURE.QuotesNotificationsScheduleButtonText setting.
        if(canScheduleQuotes())
        {
            keepButton.setText("Keep " + quotesNotificationButtonText);
            disableButton.setText("Disable " + quotesNotificationButtonText);
        }
        else
        {
            keepButton.setText("Enable " + quotesNotificationButtonText);
            disableButton.setText("No Thanks");
        }

        TimePicker timePicker = (TimePicker)findViewById(R.id.schedule_time_picker);
        String time = application.prefs.getString("QuotesNotificationsTime", "");

        // Any stored value without a colon, including the empty default, falls back to 08:00.
        if (!time.contains(":"))
        {
            time = "08:00";
        }
        // Splitting "08:00" gives "08" and "00", which parse in base 10 as hour 8 and minute 0.
        String[] pieces = time.split(":");
        timePicker.setCurrentHour(Integer.valueOf(pieces[0]));
        timePicker.setCurrentMinute(Integer.valueOf(pieces[1]));
    }
}
