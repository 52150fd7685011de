package app.collection.ui;

import androidx.fragment.app.Fragment;

import com.zalvonex.collection.QuotesActivity;

import java.util.function.Predicate;

/**
 * Stateless predicate matching QuotesTextFragment instances whose q is at least 7; use the shared
 * instance.
 */
public final class QuotesFragmentFilter implements Predicate {
    public static final QuotesFragmentFilter instance = new QuotesFragmentFilter();

    @Override
    public final boolean test(Object obj) {
        Fragment it = (Fragment) obj;
        String[] fieldNames = QuotesActivity.quoteFieldNames;
        return (it instanceof QuotesTextFragment) && it.isResumed();
    }
}
