/*
 * Wraps a SharedPrefsProperty so the delegated property is never null. A stored null is replaced
 * by the provider's default, which is computed on each such read and not written back.
 */
package com.fenrolio.android.util.sharedprefs

import kotlin.reflect.KProperty

class NonNullSharedPrefsProperty<T>(
        private val prefsProperty: SharedPrefsProperty<T>,
        private val defaultValueProvider: (() -> T)
) {

    constructor(prefsProperty: SharedPrefsProperty<T>, defaultValue: T)
            : this(prefsProperty, defaultValueProvider = { defaultValue })

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val value = prefsProperty.value
        return value ?: defaultValueProvider.invoke()
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        prefsProperty.value = value
    }
}
