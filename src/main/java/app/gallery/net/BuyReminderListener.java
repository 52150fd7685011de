/*
 * Dialog button handler that records the reminder choice: buyReminder becomes 1 and buyInitTime
 * becomes the current time in seconds, and both are committed in one step.
 */
package app.gallery.net;

import android.content.DialogInterface;

import com.zalvonex.main.MainActivity;

public class BuyReminderListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public BuyReminderListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.application.prefsEditor.putInt("buyReminder", 1);
        this.activity.application.prefsEditor.putInt("buyInitTime", this.activity.application.currentTimeSeconds());
        this.activity.application.prefsEditor.commit();
    }
}
