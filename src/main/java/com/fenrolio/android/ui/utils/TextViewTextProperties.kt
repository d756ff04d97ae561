package com.fenrolio.android.ui.utils

import android.widget.TextView

/**
 * Creates a simple kotlin property delegate around the text property of a [TextView]
 */
fun TextView.textAsStringProperty() =
        TextViewTextStringProperty(this)

/**
 * Creates a simple kotlin property delegate around the text property of a [TextView] that
 * exposes a [StringProxy]
 */
fun TextView.textAsProxyProperty() =
        TextViewTextProxyProperty(this)
