package com.fenrolio.android.ui.utils

import android.widget.TextView
import kotlin.reflect.KProperty

/**
 * Property delegate around simple setup and retrieval of a [TextView]'s text property
 */
class TextViewTextStringProperty(
        private val viewFunction: () -> TextView
) {

    constructor(textView: TextView) : this({ textView })

    /**
     * Null text reads as an empty string; toString drops any spans or styling.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        viewFunction().text?.let {
            return it.toString()
        }
        return ""
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        viewFunction().text = value
    }
}
