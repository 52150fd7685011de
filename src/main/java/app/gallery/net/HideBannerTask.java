/*
 * Runnable that calls hideBanner() on the activity passed as deferredActivity each time it runs.
 */
package app.gallery.net;

import com.zalvonex.main.BaseActivity;

public class HideBannerTask implements Runnable {

    public final BaseActivity activity;

    public HideBannerTask(AdManager manager, BaseActivity deferredActivity) {
        this.activity = deferredActivity;
    }

    @Override
    public void run() {
        this.activity.hideBanner();
    }
}
