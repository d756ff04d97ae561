/*
 * Wraps a one- or two-argument consumer as a Kotlin function that forwards each call to accept,
 * callable from Java without Companion.
 */
package com.fenrolio.android.common

import androidx.core.util.Consumer
import com.google.android.gms.common.util.BiConsumer

class KotlinUtils {
	companion object {
		@JvmStatic
		fun <T> asFunction(consumer: Consumer<T>): (T) -> Unit {
			return { i ->
				consumer.accept(i)
			}
		}

		@JvmStatic
		fun <T : Any, U : Any> asFunction(consumer: BiConsumer<T, U>): (T, U) -> Unit {
			return { t, u ->
				consumer.accept(t, u)
			}
		}
	}
}
