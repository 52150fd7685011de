package app.collection.ui;

import androidx.fragment.app.Fragment;

import java.util.function.Predicate;

/**
 * Stateless predicate matching resumed QuotesTextFragment instances; use the shared instance.
 */
public final class QuotesFragmentFilter implements Predicate {
    public static final QuotesFragmentFilter instance = new QuotesFragmentFilter();

    @Override
    public final boolean test(Object obj) {
        Fragment fragment = (Fragment) obj;
        return (fragment instanceof QuotesTextFragment) && fragment.isResumed();
    }
}
