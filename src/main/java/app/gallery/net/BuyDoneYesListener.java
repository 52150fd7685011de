/*
 * Dialog button handler that stores buyDone as 1, like BuyDoneListener, then opens url in whatever
 * app handles a VIEW intent.
 */
package app.gallery.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalvonex.main.MainActivity;

public class BuyDoneYesListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String url;

    public BuyDoneYesListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.application.prefsEditor.putInt("buyDone", 1);
        this.activity.application.prefsEditor.commit();
        // The flag is committed first, so it is kept even if no app can handle the intent and
        // startActivity throws.
        Intent intentUrlPlay = new Intent("android.intent.action.VIEW");
        intentUrlPlay.setData(Uri.parse(this.url));
        this.activity.startActivity(intentUrlPlay);
    }
}
