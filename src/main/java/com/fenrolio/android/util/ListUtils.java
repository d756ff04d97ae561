/*
 * Static list helpers that treat a null list as empty or return null for it, plus conversions
 * between List<Long>, long[] and the commons-primitives long lists.
 */
package com.fenrolio.android.util;

import androidx.arch.core.util.Function;
import androidx.core.util.Predicate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.collections.primitives.LongList;
import org.apache.commons.collections.primitives.adapters.ListLongList;
import org.apache.commons.collections.primitives.adapters.LongListList;

public class ListUtils {

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static int getSize(List<?> list) {
        return list == null ? 0 : list.size();
    }

    public static <T> List<T> nonNull(List<T> list) {
        // Builds a new LinkedList on each null call, so callers can add to the result without
        // affecting anyone else.
        return list == null ? new LinkedList<T>() : list;
    }

    /**
     * Removes nulls in place through the iterator, which avoids the
     * ConcurrentModificationException of removing during a for-each. The list must support remove.
     */
    public static void removeNulls(List<?> list) {
        if (list == null)
            return;

        ListIterator iterator = list.listIterator();
        while (iterator.hasNext()) {
            if (iterator.next() == null) iterator.remove();
        }
    }

    /**
     * filter and map return null for a null list, and otherwise a new LinkedList in input order.
     * The input list is left unchanged.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        if (list == null) return null;

        LinkedList<T> newList = new LinkedList<>();
        for (T item : list) {
            if (predicate.test(item)) {
                newList.add(item);
            }
        }

        return newList;
    }

    public static <T, U> List<U> map(List<T> list, Function<T, U> transformer) {
        if (list == null) return null;

        LinkedList<U> newList = new LinkedList<>();
        for (T item : list) {
            newList.add(transformer.apply(item));
        }

        return newList;
    }

    /**
     * Both overloads return null for null input, and otherwise box each long into an ArrayList
     * sized up front.
     */
    public static List<Long> toGenericList(LongList primitiveList) {
        if (primitiveList == null) return null;

        List<Long> list = new ArrayList<>(primitiveList.size());
        for (int i = 0; i < primitiveList.size(); i++) {
            list.add(primitiveList.get(i));
        }

        return list;
    }

    public static List<Long> toGenericList(long[] primitiveLongs) {
        if (primitiveLongs == null) return null;
        List<Long> list = new ArrayList<>(primitiveLongs.length);
        for (int i = 0; i < primitiveLongs.length; i++) {
            list.add(primitiveLongs[i]);
        }

        return list;
    }

    /**
     * Null elements are dropped unless nullReplacement is given: [1, null, 3] gives {1, 3}, or {1,
     * 0, 3} with replacement 0. A null list returns null and an empty list returns a zero-length
     * array.
     */
    public static long[] toPrimitiveArray(List<Long> list, Long nullReplacement) {
        if (list == null) return null;

        if (isEmpty(list)) return new long[0];

        List<Long> listTemp = new LinkedList<>();
        for (Long item : list) {
            if (item != null)
                listTemp.add(item);
            else {
                if (nullReplacement != null) {
                    listTemp.add(nullReplacement);
                }
            }
        }

        long[] result = new long[listTemp.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (long)listTemp.get(i);
        }

        return result;
    }

    /**
     * Returns null for a null list. Otherwise it adapts the list to a LongList with ListLongList,
     * then back to List form with LongListList.
     */
    public static LongListList toLongListList(List<Long> list) {
        if (list == null) return null;
        else return new LongListList(new ListLongList(list));
    }
}
