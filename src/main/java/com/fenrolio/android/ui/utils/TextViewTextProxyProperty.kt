/*
 * Exposes a TextView's text as a StringProxy through Kotlin property delegation. The view is
 * fetched anew through the lambda on every get and set.
 */
package com.fenrolio.android.ui.utils

import android.widget.TextView
import com.fenrolio.android.common.StringProxy
import kotlin.reflect.KProperty

/**
 * Property delegate around simple setup and retrieval of a [TextView]'s text property
 */
class TextViewTextProxyProperty(
        private val viewFunction: () -> TextView
) {

    constructor(textView: TextView) : this({
        textView
    })

    operator fun getValue(thisRef: Any?, property: KProperty<*>): StringProxy {
        val text = viewFunction().text
        return when {
            // A null text falls back to an empty string proxy, so readers never receive null.
            text != null -> StringProxy.forCharSequence(text)
            else -> StringProxy.forString("")
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: StringProxy) {
        viewFunction().text = value.string
    }
}
