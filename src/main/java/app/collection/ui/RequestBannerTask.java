/*
 * Runnable that calls requestBannerAd on the activity stored from its second constructor argument,
 * each time it is run.
 */
package app.collection.ui;

import com.zalvonex.collection.QuotesActivity;

public class RequestBannerTask implements Runnable {
    public final QuotesActivity activity;

    public RequestBannerTask(QuotesActivity parent, QuotesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.requestBannerAd();
    }
}
