/*
 * Small collection helpers: toSet copies into a LinkedHashSet, which drops repeated items and
 * keeps the first occurrence of each in order, so [b, a, b] becomes [b, a].
 */
package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {

    /**
     * Copies the given items into a new set, detached from the collection they came from.
     *
     * @param items the items.
     * @return the new set, in the items' order.
     */
    @NonNull
    public static <T> Set<T> toSet(@NonNull Collection<T> items) {
        return new LinkedHashSet<>(items);
    }
}
