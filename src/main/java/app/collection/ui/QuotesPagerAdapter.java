/*
 * Feeds quote maps to a ViewPager2 as QuotesTextFragment pages. When isAdLoaded is false, the page
 * count stops one past the category limit plus the intro offset, and createFragment turns
 * positions past the limit into a locked system page.
 */
package app.collection.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.main.MainApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class QuotesPagerAdapter extends FragmentStateAdapter {
    public MainApplication app;
    public QuotesActivity activity;
    public ArrayList<HashMap<String, String>> quotes;

    public QuotesPagerAdapter(FragmentActivity fa, ArrayList<HashMap<String, String>> quotesParam) {
        super(fa);
        this.quotes = quotesParam;
        app = (MainApplication) fa.getApplicationContext();
        activity = (QuotesActivity) fa;
    }

    @Override
    public int getItemCount() {
        int dataCount;
        if (app.isAdLoaded()) {
            dataCount = quotes.size();
        } else {
            int quoteCount = quotes.size();
            int limit = activity.getCategoryLimit();
            if (limit + activity.introOffset <= quoteCount) {
                dataCount = (limit + activity.introOffset) + 1;
            } else {
                dataCount = quoteCount;
            }
        }
        return dataCount;
    }

    /**
     * A position past the category limit, or past the loaded quotes, is the limit page: a locked
     * system page whose continue view opens the paywall.
     */
    @Override
    public Fragment createFragment(int position) {
        HashMap<String, String> quote;
        // Quote data is used only for a position inside the list and not past the limit; any other
        // position gets a fresh map with both system flags set to 1.
        if (position < quotes.size() && !activity.isPastLimit(position)) {
            quote = quotes.get(position);
        } else {
            quote = new HashMap<>();
            quote.put("quote_system", "1");
            quote.put("quote_system_limit", "1");
        }
        return QuotesTextFragment.newInstance(quote, activity);
    }
}
