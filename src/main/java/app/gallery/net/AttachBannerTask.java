/*
 * Runnable that sets up a banner on owner: it attaches the banner to tableLayout, requests an ad,
 * then starts the banner timer, in that order.
 */
package app.gallery.net;

import android.widget.TableLayout;

import com.zalvonex.main.BaseActivity;

public class AttachBannerTask implements Runnable {

    public final BaseActivity activity;
    public final TableLayout tableLayout;
    public final BaseActivity owner;

    public AttachBannerTask(BaseActivity activity, TableLayout tableLayout, BaseActivity owner) {
        this.activity = activity;
        this.tableLayout = tableLayout;
        this.owner = owner;
    }

    @Override
    public void run() {
        // A null tableLayout makes the whole run a no-op.
        if (this.tableLayout != null) {
            this.owner.attachBanner(this.tableLayout);
            this.owner.requestBannerAd();
            this.owner.startBannerTimer();
        }
    }
}
