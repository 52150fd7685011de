package app.gallery.net;

import com.zalvonex.main.BaseActivity;

/**
 * Hides the banner of the given activity when run; the AdManager argument is not kept.
 */
public class DeferredActivityTask implements Runnable {

    public final BaseActivity activity;

    public DeferredActivityTask(AdManager manager, BaseActivity deferredActivity) {
        this.activity = deferredActivity;
    }

    @Override
    public void run() {
        this.activity.hideBanner();
    }
}
