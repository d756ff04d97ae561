@file:JvmName("CollectionExtensions")

package com.fenrolio.android.util

/**
 * Appends the array's elements in order, like java.util.Collections.addAll. Returns whether the
 * collection changed.
 */
fun <T> MutableCollection<in T>.addAll(elements: Array<out T>): Boolean {
    var changed = false
    for (element in elements) {
        if (add(element)) changed = true
    }
    return changed
}
