package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;

/**
 * Passes the tap to the static QuotesActivity.toggleCategory with the second activity as its
 * argument; no action is logged here.
 */
public class CategoryIconClickListener implements View.OnClickListener {
    public final QuotesActivity activity;
    public final QuotesActivity quotesActivity;

    public CategoryIconClickListener(QuotesActivity activity, QuotesActivity quotesActivity) {
        this.activity = activity;
        this.quotesActivity = quotesActivity;
    }

    @Override
    public void onClick(View view) {
        QuotesActivity.toggleCategory(quotesActivity);
    }
}
