/*
 * Null-safe and range-checked conversions for Long and Boolean values, exposed to Java as static
 * methods.
 */
package com.fenrolio.android.util

class PrimitiveUtils {

    companion object {
        @JvmStatic
        fun countTrue(vararg booleans: Boolean) : Int {
            return booleans.count { it }
        }

        @JvmStatic
        fun asNonNullOrZero(value: Long?): Long {
            return value ?: 0
        }

        @JvmStatic
        fun asIntOrNull(value: Long?): Int? {
            if (value == null) return null
            // An out-of-range value yields null rather than a truncated Int. For example,
            // 3000000000 is above Int.MAX_VALUE (2147483647), so it returns null.
            if (value > Int.MAX_VALUE || value < Int.MIN_VALUE) return null
            return value.toInt()
        }
    }
}
