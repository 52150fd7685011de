/*
 * Dialog button handler for accepting the update prompt: it logs ACTION/UpdateApp/Yes, then opens
 * url with a VIEW intent.
 */
package app.gallery.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalvonex.main.MainActivity;

public class UpdateAppYesListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String url;

    public UpdateAppYesListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.application.logAction("ACTION/UpdateApp/Yes");
        Intent intentUrlPlay = new Intent("android.intent.action.VIEW");
        // If no installed app can handle the parsed url, startActivity throws after the log line
        // has already been written.
        intentUrlPlay.setData(Uri.parse(this.url));
        this.activity.startActivity(intentUrlPlay);
    }
}
