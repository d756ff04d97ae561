/*
 * Base for delegates that read and write one Bundle key. Subclasses supply the typed access
 * through value, while get and set handle an absent key and null.
 */
package com.fenrolio.android.util.bundles

import android.os.Bundle
import kotlin.reflect.KProperty

abstract class BundleProperty<T>(
        protected val bundle: Bundle,
        protected val key: String
) {
    var defaultValue: T? = null

    /**
     * defaultValue is used only when the key is absent; a present key is always read through
     * value.
     */
    fun get(): T? {
        return if (bundle.containsKey(key)) {
            value
        } else {
            defaultValue
        }
    }

    abstract protected var value: T

    /**
     * Setting null removes the key, so a later get returns defaultValue instead of a stored value.
     */
    fun set(value: T?) {
        if (value != null) {
            this.value = value
        } else {
            clear()
        }
    }

    fun containsKey() = bundle.containsKey(key)

    fun clear() = bundle.remove(key)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        this.set(value)
    }
}
