/*
 * Runnable that calls loadPopupAd() on callbackActivity each time it runs, holding only that
 * activity.
 */
package app.gallery.net;

import com.zalvonex.main.BaseActivity;

public class LoadPopupAdTask implements Runnable {

    public final BaseActivity callbackActivity;

    public LoadPopupAdTask(BaseActivity activity, BaseActivity callbackActivity) {
        this.callbackActivity = callbackActivity;
    }

    @Override
    public void run() {
        this.callbackActivity.loadPopupAd();
    }
}
