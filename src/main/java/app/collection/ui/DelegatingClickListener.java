package app.collection.ui;

import android.view.View;

import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.main.BaseActivity;
import com.zalvonex.main.MainApplication;

/**
 * Passes the tap to the static QuotesActivity.toggleCategory with the second activity as its
 * argument; no action is logged here.
 */
public class DelegatingClickListener implements View.OnClickListener {
    public final QuotesActivity activity;
    public final QuotesActivity quotesActivity;

    public DelegatingClickListener(QuotesActivity activity, QuotesActivity quotesActivity) {
        this.activity = activity;
        this.quotesActivity = quotesActivity;
    }

    @Override
    public void onClick(View view) {
        BaseActivity baseActivity = this.activity;
        String[] fieldNames = QuotesActivity.quoteFieldNames;
        MainApplication application = baseActivity.application;
        QuotesActivity.toggleCategory(quotesActivity);
    }
}
