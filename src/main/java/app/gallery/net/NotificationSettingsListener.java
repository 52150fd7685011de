/*
 * Logs the PermissionsLaunch action through the schedule activity's application, then opens the
 * system notification settings screen for the host activity's own package.
 */
package app.gallery.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalvonex.main.QuotesScheduleActivity;

public class NotificationSettingsListener implements DialogInterface.OnClickListener {

    public final QuotesScheduleActivity scheduleActivity;
    public final Activity activity;

    public NotificationSettingsListener(QuotesScheduleActivity scheduleActivity, Activity activity) {
        this.scheduleActivity= scheduleActivity;
        this.activity= activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The button argument is never checked, so any dialog button wired to this listener logs
        // and opens the settings.
        scheduleActivity.application.logAction("ACTION/QuotesScheduledEnabled/Yes/PermissionsLaunch");
        Intent intent= new Intent();

        // Open the app's notification settings
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // The package extra tells the settings screen which app to show, and taking it from
        // activity points it at this app.
        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        activity.startActivity(intent);
    }
}
