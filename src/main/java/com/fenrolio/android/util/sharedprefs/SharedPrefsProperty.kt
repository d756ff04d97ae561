package com.fenrolio.android.util.sharedprefs

import android.content.SharedPreferences
import android.os.Bundle
import com.fenrolio.android.common.PMDUtils
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * Use a shared preferences instance as a property. Provides helper methods to store a
 * specific type
 *
 * @param <T> The type which this property can store
 */
abstract class SharedPrefsProperty<T> protected constructor(
        private val prefsFunction: () -> SharedPreferences?,
        protected val key: String
) {

    protected var defaultValue: T? = null

    /**
     * This is evaluated on every access, so each read or write uses whatever instance
     * prefsFunction returns at that moment, which may be null.
     */
    private val prefs: SharedPreferences?
        get() = prefsFunction()

    /**
     * Removes this property
     */
    fun clear() {
        // prefsFunction is evaluated again here, so the removal goes to whatever instance it
        // returns now. A null instance makes this a no-op.
        prefs?.edit()?.remove(key)?.apply()
    }

    var value: T?
        get() {
            val prefs = this.prefs
            // Reads only when the key exists. A missing key or a null prefs instance yields
            // defaultValue, and so does a null result from readValue.
            return (if (prefs?.contains(key) == true) {
                readValue(prefs)
            } else null) ?: defaultValue
        }
        set(value) {
            val prefs = this.prefs
            // With no prefs instance the write is dropped and nothing reports it.
            if (prefs != null) {
                if (value != null) {
                    storeValue(prefs, value)
                } else {
                    // A null value removes the key rather than storing null, so the next read
                    // returns defaultValue.
                    clear()
                }
            }
        }

    /**
     * Obtains a new [SharedPrefsProperty] which will not be null
     *
     * @param  defaultValue the original default value
     * @return a [NonNullSharedPrefsProperty] with the same parameters as the original but guaranteed to be not null
     *
     * @see SharedPrefsProperty.createNonNull
     */
    fun asNonNull(defaultValue: T): NonNullSharedPrefsProperty<T> {
        return NonNullSharedPrefsProperty(this, defaultValue)
    }

    /**
     * See [asNonNull]
     */
    fun asNonNull(defaultValueProvider: () -> T): NonNullSharedPrefsProperty<T> {
        return NonNullSharedPrefsProperty(this, defaultValueProvider)
    }

    /**
     * Returns the current value of this shared preferences instance
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return value
    }

    /**
     * Updates the value of this shared preferences instance.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        this.value = value
    }


    protected abstract fun readValue(prefs: SharedPreferences): T?

    protected abstract fun storeValue(prefs: SharedPreferences, value: T)

    companion object {

        /**
         * Creates a new SharedPrefsProperty instance which can store a value of type [T]. This
         * must have a supported type from a [SharedPreferences]
         * A [createNonNull] variant may also be used
         *
         * @param prefsFunction Function which will return the shared prefs instance to write to
         * @param key Key with which to store in shared prefs
         * @param cls [KClass] identifying the type which should be backed by this property
         * @param defaultValue Default Value of type [T]
         * @return a non null wrapped ready to be used as a property
         */
        @JvmStatic
        @JvmOverloads
        fun <T : Any> create(
                prefsFunction: () -> SharedPreferences?,
                key: String,
                cls: KClass<T>,
                defaultValue: T? = null
        ): SharedPrefsProperty<T> {
            val property: SharedPrefsProperty<T> = when(cls) {
                String::class -> object : SharedPrefsProperty<String>(prefsFunction, key) {
                    override fun readValue(prefs: SharedPreferences): String? {
                        return prefs.getString(key, this.defaultValue)
                    }

                    override fun storeValue(prefs: SharedPreferences, value: String) {
                        prefs.edit().putString(key, value).apply()
                    }
                } as SharedPrefsProperty<T>
                Int::class -> object : SharedPrefsProperty<Int>(prefsFunction, key) {
                    override fun readValue(prefs: SharedPreferences): Int? {
                        // The getter has already checked contains, so the 0 passed here as a
                        // fallback is returned only if the key is gone by the time getInt runs.
                        return prefs.getInt(key, this.defaultValue ?: 0)
                    }

                    override fun storeValue(prefs: SharedPreferences, value: Int) {
                        prefs.edit().putInt(key, value).apply()
                    }
                } as SharedPrefsProperty<T>
                Boolean::class -> object : SharedPrefsProperty<Boolean>(prefsFunction, key) {
                    override fun readValue(prefs: SharedPreferences): Boolean? {
                        return prefs.getBoolean(key, this.defaultValue ?: false)
                    }

                    override fun storeValue(prefs: SharedPreferences, value: Boolean) {
                        prefs.edit().putBoolean(key, value).apply()
                    }
                } as SharedPrefsProperty<T>
                Long::class -> object : SharedPrefsProperty<Long>(prefsFunction, key) {
                    override fun readValue(prefs: SharedPreferences): Long? {
                        return prefs.getLong(key, this.defaultValue ?: 0L)
                    }

                    override fun storeValue(prefs: SharedPreferences, value: Long) {
                        prefs.edit().putLong(key, value).apply()
                    }
                } as SharedPrefsProperty<T>
                Float::class -> object : SharedPrefsProperty<Float>(prefsFunction, key) {
                    override fun readValue(prefs: SharedPreferences): Float? {
                        return prefs.getFloat(key, this.defaultValue ?: 0f)
                    }

                    override fun storeValue(prefs: SharedPreferences, value: Float) {
                        prefs.edit().putFloat(key, value).apply()
                    }
                } as SharedPrefsProperty<T>
                // This matches any Set class. The element type is not checked, so the cast assumes
                // Set<String>.
                Set::class -> object : SharedPrefsProperty<Set<String>>(prefsFunction, key) {
                    override fun readValue(prefs: SharedPreferences): Set<String>? {
                        return prefs.getStringSet(key, this.defaultValue)
                    }

                    override fun storeValue(prefs: SharedPreferences, value: Set<String>) {
                        prefs.edit().putStringSet(key, value).apply()
                    }
                } as SharedPrefsProperty<T>
                Bundle::class -> object : SharedPrefsProperty<Bundle>(prefsFunction, key) {
                    override fun readValue(prefs: SharedPreferences): Bundle? {
                        return prefs.getBundle(key)
                    }

                    override fun storeValue(prefs: SharedPreferences, value: Bundle) {
                        prefs.putBundle(key, value).commit()
                    }
                } as SharedPrefsProperty<T>
                else -> {
                    // This is reached only for types not listed above. If the call returns, the
                    // property reads as defaultValue and ignores writes.
                    PMDUtils.logWarningOnProdButCrashDebug(IllegalArgumentException("Unrecognized type for SharedPrefsProperty Delegate!"))
                    NoOpProperty(prefsFunction, key)
                }
            }

            // This is set after construction because the readValue overrides read
            // this.defaultValue. For NoOpProperty it is the only value the getter can return.
            property.defaultValue = defaultValue
            return property
        }

        inline fun <reified T : Any> create(
                noinline prefsFunction: () -> SharedPreferences?,
                key: String,
                defaultValue: T? = null
        ): SharedPrefsProperty<T> {
            return SharedPrefsProperty.create(prefsFunction, key, T::class, defaultValue)
        }

        /**
         * Helper method for storing a set of long values
         *
         * @param prefsFunction Function which will return the shared prefs instance to write to
         * @param key Key at which to store the set
         * @param defaultValue default set value
         * @return The preference delegate which can read and write the given set
         */
        fun createLongSet(
                prefsFunction: () -> SharedPreferences?,
                key: String,
                defaultValue: Set<Long>? = null
        ): SharedPrefsProperty<Set<Long>> {
            return object : SharedPrefsProperty<Set<Long>>(prefsFunction, key) {
                init {
                    this.defaultValue = defaultValue
                }

                /**
                 * The default is passed to getLongSet and is also kept in the defaultValue field,
                 * which the getter returns when the key is absent.
                 */
                override fun readValue(prefs: SharedPreferences): Set<Long>? {
                    return prefs.getLongSet(key, defaultValue)
                }

                override fun storeValue(prefs: SharedPreferences, value: Set<Long>) {
                    val editor = prefs.edit()
                    editor.putLongSet(key, value).apply()
                }
            }
        }

        /**
         * Creates a new SharedPrefsProperty instance which can store a value of type [T]. This
         * must have a supported type from a [SharedPreferences]
         *
         * @param prefsFunction Function which will return the shared prefs instance to write to
         * @param key Key with which to store in shared prefs
         * @param defaultValue Default Value of type [T]
         * @return a non null wrapped ready to be used as a property
         */
        inline fun <reified T : Any> createNonNull(
                noinline prefsFunction: () -> SharedPreferences?,
                key: String,
                defaultValue: T
        ): NonNullSharedPrefsProperty<T> {
            // The same default is set both on the base property and on the non-null wrapper.
            return create(prefsFunction, key, T::class, defaultValue).asNonNull(defaultValue)
        }

        inline fun <reified T : Any> createNonNull(
                noinline prefsFunction: () -> SharedPreferences?,
                key: String,
                noinline defaultValueProvider: () -> T
        ): NonNullSharedPrefsProperty<T> {
            // No default is given to create here, so the base property's defaultValue stays null
            // and the provider supplies the fallback.
            return create(prefsFunction, key, T::class).asNonNull(defaultValueProvider)
        }

        /**
         * A Property which can't store anything
         */
        private class NoOpProperty<T>(
                prefsFunction: () -> SharedPreferences?,
                key: String
        ) : SharedPrefsProperty<T>(prefsFunction, key) {
            override fun readValue(prefs: SharedPreferences): T? {
                return null
            }

            /**
             * Writes are ignored, but setting null still goes through clear() in the base setter
             * and removes the key.
             */
            override fun storeValue(prefs: SharedPreferences, value: T) {
            }
        }

    }
}
