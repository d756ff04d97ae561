/*
 * Kotlin extension forms of the PrimitiveUtils helpers; isFalse returns false for null, just as
 * isTrue does.
 */
@file:JvmName("PrimitiveUtilsExtensions")

package com.fenrolio.android.util

fun Boolean?.isTrue(): Boolean = this ?: false

fun Boolean?.isFalse(): Boolean = this == false

fun Long?.asNonNullOrZero(): Long = PrimitiveUtils.asNonNullOrZero(this)

fun Long?.asIntOrNull(): Int? = PrimitiveUtils.asIntOrNull(this)
