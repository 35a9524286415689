/*
 * Wraps a list for chained lookups. filter returns a new Query over the matching items and leaves
 * the wrapped list as it is, and first gives the first item or null.
 */
package util;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Query<T> {
    private final List<T> items;

    private Query(List<T> items) {
        // The list is held as given, not copied, so later changes to it show in later calls.
        this.items = items;
    }

    public static <T> Query<T> of(List<T> items) {
        return new Query<>(items);
    }

    public Query<T> filter(Predicate<T> predicate) {
        return new Query<>(items.stream().filter(predicate).collect(Collectors.toList()));
    }

    /** The first item, or null when there is none. */
    public T first() {
        return items.isEmpty() ? null : items.get(0);
    }
}
