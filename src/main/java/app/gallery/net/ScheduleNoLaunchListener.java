/*
 * Dialog click handler that logs the PermissionsNoLaunch action through the schedule activity's
 * application and opens nothing, whichever button was pressed.
 */
package app.gallery.net;

import android.content.DialogInterface;

import com.zalvonex.main.QuotesScheduleActivity;

public class ScheduleNoLaunchListener implements DialogInterface.OnClickListener {

    public final QuotesScheduleActivity scheduleActivity;

    public ScheduleNoLaunchListener(QuotesScheduleActivity activity) {
        this.scheduleActivity= activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        this.scheduleActivity.application.logAction("ACTION/QuotesScheduledEnabled/Yes/PermissionsNoLaunch");
    }
}
