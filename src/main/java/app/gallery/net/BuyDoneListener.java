/*
 * Dialog button handler that stores buyDone as 1 in the app preferences and commits it at once,
 * with no other effect.
 */
package app.gallery.net;

import android.content.DialogInterface;

import com.zalvonex.main.MainActivity;

public class BuyDoneListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public BuyDoneListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.application.prefsEditor.putInt("buyDone", 1);
        this.activity.application.prefsEditor.commit();
    }
}
