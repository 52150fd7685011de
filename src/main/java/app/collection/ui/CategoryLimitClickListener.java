/*
 * Opens the purchase screen, tagged CategoryLimit, from the application's ad manager when the
 * limit row is tapped; if the ad manager is null, the tap does nothing.
 */
package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

import app.gallery.net.AdManager;

public final class CategoryLimitClickListener implements View.OnClickListener {
    public final QuotesActivity activity;

    public CategoryLimitClickListener(QuotesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdManager adManager = activity.application.adManager;
        if (adManager != null) {
            adManager.showPurchaseScreen(activity, "CategoryLimit");
        }
    }
}
