/*
 * Dialog button handler for declining the update prompt; it only logs ACTION/UpdateApp/No and
 * changes nothing else.
 */
package app.gallery.net;

import android.content.DialogInterface;

import com.zalvonex.main.MainActivity;

public class UpdateAppNoListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public UpdateAppNoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.application.logAction("ACTION/UpdateApp/No");
    }
}
