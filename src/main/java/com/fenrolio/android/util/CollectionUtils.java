package com.fenrolio.android.util;

import androidx.core.util.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-tolerant helpers for collections and maps. Unlike ListUtils, the "NonNull" helpers return
 * an empty container for null input.
 */
public class CollectionUtils {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The first element in iteration order, or null for a null or empty collection. For a
     * HashSet that is an arbitrary element.
     */
    public static <T> T getFirst(Collection<T> collection) {
        if (isNullOrEmpty(collection)) {
            return null;
        }
        return collection.iterator().next();
    }

    /**
     * Same as getFirst.
     */
    public static <T> T getFirstElement(Collection<T> collection) {
        return getFirst(collection);
    }

    /**
     * The same map when non-null, otherwise a new empty mutable map.
     */
    public static <K, V> Map<K, V> asNonNull(Map<K, V> map) {
        return map == null ? new HashMap<K, V>() : map;
    }

    /**
     * A new set holding the collection's elements; empty for null.
     */
    public static <T> Set<T> asSetNonNull(Collection<T> collection) {
        return collection == null ? new HashSet<T>() : new HashSet<T>(collection);
    }

    /**
     * The list stored under key, or a new empty list when the map is null or has no list for it.
     * The new list is not put into the map.
     */
    public static <K, V> List<V> getListAsNonNull(Map<K, List<V>> map, K key) {
        List<V> list = map == null ? null : map.get(key);
        return list == null ? new ArrayList<V>() : list;
    }

    /**
     * Removes, in place through the iterator, every element the predicate accepts. Returns whether
     * anything was removed. A null collection is left alone.
     */
    public static <T> boolean removeIf(Collection<T> collection, Predicate<? super T> predicate) {
        if (collection == null) {
            return false;
        }

        boolean removed = false;
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            if (predicate.test(iterator.next())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }
}
