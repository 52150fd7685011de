/*
 * Logs ACTION/MainShareClick through the first activity's application, then calls shareImage on
 * the second activity; both references are fixed at construction.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

public class ShareClickListener implements View.OnClickListener {
    public final QuotesActivity activity;
    public final QuotesActivity quotesActivity;

    public ShareClickListener(QuotesActivity activity, QuotesActivity quotesActivity) {
        this.activity = activity;
        this.quotesActivity = quotesActivity;
    }

    @Override
    public void onClick(View view) {
        activity.application.logAction("ACTION/MainShareClick");
        quotesActivity.shareImage();
    }
}
