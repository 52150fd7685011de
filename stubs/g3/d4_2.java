/* Stand-in for the Play Billing library: an immutable list. */
package g3;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class d4_2<E> extends AbstractList<E> {

    private final List<E> items;

    private d4_2(List<E> items) {
        this.items = items;
    }

    /** An immutable copy of the collection. */
    public static <E> d4_2<E> m(Collection<? extends E> items) {
        return new d4_2<>(new ArrayList<E>(items));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
