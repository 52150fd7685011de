/*
 * Tries to show an interstitial on popupActivity. Only when showInterstitial reports success does
 * it reset the stored popup counters: PopupPagesCount and PopupTimeTotal go to 0 and
 * PopupPagesLastTime to now.
 */
package app.gallery.net;

import com.zalvonex.main.BaseActivity;

public class PopupCounterResetTask implements Runnable {

    public final BaseActivity activity;
    public final BaseActivity popupActivity;

    public PopupCounterResetTask(BaseActivity activity, BaseActivity popupActivity) {
        this.activity = activity;
        this.popupActivity = popupActivity;
    }

    @Override
    public void run() {
        boolean popupSuccess = this.popupActivity.showInterstitial();
        // On false, the three counters keep their values.
        if (popupSuccess) {
            // Reset the popup counters
            this.activity.application.prefsEditor.putInt("PopupPagesCount", 0);
            this.activity.application.prefsEditor.putInt("PopupPagesLastTime", this.activity.application.currentTimeSeconds());
            this.activity.application.prefsEditor.putInt("PopupTimeTotal", 0);
            this.activity.application.prefsEditor.commit();
        }
    }
}
