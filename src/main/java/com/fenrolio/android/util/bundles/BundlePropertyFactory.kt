/*
 * Builds BundleProperty objects that read and write one key of an Android Bundle, choosing the
 * typed Bundle getter and setter from a KClass. The reified create captures the caller's type and
 * passes it to the KClass overload. That overload matches the class against a fixed list and
 * returns an anonymous subclass whose value accessors call the matching Bundle methods directly,
 * so each read and write goes straight to the given bundle with nothing cached. Unlisted classes
 * are reported through PMDUtils and get a property that ignores writes. Whichever property is
 * returned, the default value is then set on it.
 */
package com.fenrolio.android.util.bundles

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import com.fenrolio.android.common.PMDUtils
import kotlin.reflect.KClass

/** Factory object for BundleProperty for property delegation */
object BundlePropertyFactory {
    /**
     * Create a BundleProperty with the specified key and bundle.
     *
     * @param T The type that this BundleProperty can handle
     * @param bundle The bundle to use
     * @param key The key to use
     * @param cls the KClass to use for type information.
     *
     * @param defaultValue The default value to use when there is no value
     *
     * Possible values for cls:
     * ```
     * inferClass<IBinder>()
     * inferClass<Boolean>()
     * inferClass<Bundle>()
     * inferClass<Byte>()
     * inferClass<ByteArray>()
     * inferClass<Char>()
     * inferClass<CharArray>()
     * inferClass<CharSequence>()
     * inferClass<Array<CharSequence>>()
     * inferClass<Double>()
     * inferClass<DoubleArray>()
     * inferClass<Float>()
     * inferClass<FloatArray>()
     * inferClass<Int>()
     * inferClass<IntArray>()
     * inferClass<Long>()
     * inferClass<LongArray>()
     * inferClass<String>()
     * inferClass<Array<String>>()
     * inferClass<Short>()
     * inferClass<ShortArray>()
     * inferClass<Size>()
     * inferClass<SizeF>()
     * ```
     *
     */
    fun <T : Any> create(
            bundle: Bundle,
            key: String,
            cls: KClass<T>,
            defaultValue: T? = null
    ): BundleProperty<T> {

        // Branches are chosen by KClass equality, so only the exact listed class selects one: a
        // subclass or an implementer of a listed type falls through to else. Each anonymous object
        // is cast to BundleProperty<T>. Because of erasure the cast is unchecked, and it lines up
        // only because cls equalled that branch's type.
        val property: BundleProperty<T> = when (cls) {
            Boolean::class -> object : BundleProperty<Boolean>(bundle,
                                                               key) {
                // Primitive Bundle getters like this one return a fallback instead of null when
                // the key is absent, so a missing entry reads as false rather than failing.
                override var value: Boolean
                    get() = bundle.getBoolean(key)
                    set(value) = bundle.putBoolean(key, value)

            } as BundleProperty<T>
            // Example: create<Int>(b, "count") on an empty bundle reads value as 0. Setting value
            // = 5 calls putInt, so a later read of the same key, through this property or the
            // bundle, gives 5.
            Int::class -> object : BundleProperty<Int>(bundle, key) {
                override var value: Int
                    get() = bundle.getInt(key)
                    set(value) = bundle.putInt(key, value)
            } as BundleProperty<T>
            // Object-typed Bundle getters return null for a missing key, and the !! turns that
            // into a NullPointerException on read. The same holds for the array, Bundle,
            // CharSequence, String and Size branches below, unlike the primitive branches, which
            // fall back to zero or false.
            IBinder::class -> object : BundleProperty<IBinder>(bundle, key) {
                override var value: IBinder
                    get() = bundle.getBinder(key)!!
                    set(value) = bundle.putBinder(key, value)
            } as BundleProperty<T>
            IntArray::class -> object : BundleProperty<IntArray>(bundle, key) {
                override var value: IntArray
                    get() = bundle.getIntArray(key)!!
                    set(value) = bundle.putIntArray(key, value)
            } as BundleProperty<T>
            Bundle::class -> object : BundleProperty<Bundle>(bundle, key) {
                override var value: Bundle
                    get() = bundle.getBundle(key)!!
                    set(value) = bundle.putBundle(key, value)
            } as BundleProperty<T>
            Byte::class -> object : BundleProperty<Byte>(bundle, key) {
                override var value: Byte
                    get() = bundle.getByte(key)
                    set(value) = bundle.putByte(key, value)
            } as BundleProperty<T>
            ByteArray::class -> object : BundleProperty<ByteArray>(bundle, key) {
                override var value: ByteArray
                    get() = bundle.getByteArray(key)!!
                    set(value) = bundle.putByteArray(key, value)
            } as BundleProperty<T>
            // A missing key reads as the zero char.
            Char::class -> object : BundleProperty<Char>(bundle, key) {
                override var value: Char
                    get() = bundle.getChar(key)
                    set(value) = bundle.putChar(key, value)
            } as BundleProperty<T>
            CharArray::class -> object : BundleProperty<CharArray>(bundle, key) {
                override var value: CharArray
                    get() = bundle.getCharArray(key)!!
                    set(value) = bundle.putCharArray(key, value)
            } as BundleProperty<T>
            CharSequence::class -> object : BundleProperty<CharSequence>(bundle, key) {
                override var value: CharSequence
                    get() = bundle.getCharSequence(key)!!
                    set(value) = bundle.putCharSequence(key, value)
            } as BundleProperty<T>
            // Array<CharSequence>::class and Array<String>::class are different JVM array classes,
            // so a property typed Array<String> never lands here. It goes to its own branch
            // further down.
            Array<CharSequence>::class -> object : BundleProperty<Array<CharSequence>>(
                    bundle, key
            ) {
                override var value: Array<CharSequence>
                    get() = bundle.getCharSequenceArray(key)!!
                    set(value) = bundle.putCharSequenceArray(key, value)
            } as BundleProperty<T>
            Double::class -> object : BundleProperty<Double>(bundle, key) {
                override var value: Double
                    get() = bundle.getDouble(key)
                    set(value) = bundle.putDouble(key, value)
            } as BundleProperty<T>
            DoubleArray::class -> object : BundleProperty<DoubleArray>(bundle, key) {
                override var value: DoubleArray
                    get() = bundle.getDoubleArray(key)!!
                    set(value) = bundle.putDoubleArray(key, value)
            } as BundleProperty<T>
            Float::class -> object : BundleProperty<Float>(bundle, key) {
                override var value: Float
                    get() = bundle.getFloat(key)
                    set(value) = bundle.putFloat(key, value)
            } as BundleProperty<T>
            FloatArray::class -> object : BundleProperty<FloatArray>(bundle, key) {
                override var value: FloatArray
                    get() = bundle.getFloatArray(key)!!
                    set(value) = bundle.putFloatArray(key, value)
            } as BundleProperty<T>

            // Like the other numeric branches, a missing key reads as 0L, not null.
            Long::class -> object : BundleProperty<Long>(bundle, key) {
                override var value: Long
                    get() = bundle.getLong(key)
                    set(value) = bundle.putLong(key, value)
            } as BundleProperty<T>
            LongArray::class -> object : BundleProperty<LongArray>(bundle, key) {
                override var value: LongArray
                    get() = bundle.getLongArray(key)!!
                    set(value) = bundle.putLongArray(key, value)
            } as BundleProperty<T>
            // A missing key throws on read rather than yielding an empty string.
            String::class -> object : BundleProperty<String>(bundle, key) {
                override var value: String
                    get() = bundle.getString(key)!!
                    set(value) = bundle.putString(key, value)
            } as BundleProperty<T>
            Array<String>::class -> object : BundleProperty<Array<String>>(
                    bundle, key
            ) {
                override var value: Array<String>
                    get() = bundle.getStringArray(key)!!
                    set(value) = bundle.putStringArray(key, value)
            } as BundleProperty<T>
            Short::class -> object : BundleProperty<Short>(bundle, key) {
                override var value: Short
                    get() = bundle.getShort(key)
                    set(value) = bundle.putShort(key, value)
            } as BundleProperty<T>
            ShortArray::class -> object : BundleProperty<ShortArray>(bundle, key) {
                override var value: ShortArray
                    get() = bundle.getShortArray(key)!!
                    set(value) = bundle.putShortArray(key, value)
            } as BundleProperty<T>
            Size::class -> object : BundleProperty<Size>(bundle, key) {
                override var value: Size
                    get() = bundle.getSize(key)!!
                    set(value) = bundle.putSize(key, value)
            } as BundleProperty<T>
            SizeF::class -> object : BundleProperty<SizeF>(bundle, key) {
                override var value: SizeF
                    get() = bundle.getSizeF(key)!!
                    set(value) = bundle.putSizeF(key, value)
            } as BundleProperty<T>

            // We don't handle ArrayList or Parcelable
            ArrayList::class -> {
                // For any ArrayList<E>, T::class is ArrayList::class with E erased. The element
                // type needed to pick the right typed list setter can't be known, so the case is
                // reported. If the call returns, a no-op property is used.
                PMDUtils.logWarningOnProdButCrashDebug(IllegalArgumentException(
                        "Bundle Delegates can't infer ArrayList parameters!"))
                NoOpBundleProperty(bundle, key)
            }

            // Only the exact Parcelable interface matches here. A concrete class implementing it
            // reaches the else branch with the general message instead.
            Parcelable::class -> {
                PMDUtils.logWarningOnProdButCrashDebug(IllegalArgumentException(
                        "Bundle Delegates can't infer Parcelable parameters!"))
                NoOpBundleProperty(bundle, key)
            }

            // By default, we don't do anything
            else -> {
                // Every other class ends here, for example List or an app's own data class. If
                // PMDUtils returns, the caller gets a property that never touches the bundle.
                PMDUtils.logWarningOnProdButCrashDebug(IllegalArgumentException(
                        "Unrecognized type for Bundle Delegate!"))
                NoOpBundleProperty(bundle, key)
            }
        }

        // The default is stored on the result whichever branch ran, the no-op properties included,
        // and a null default is passed on as is. It is set after construction because the
        // anonymous subclasses only take bundle and key.
        property.defaultValue = defaultValue
        return property


    }

    /**
     * Create a BundleProperty with the specified key and bundle
     * This attempts to infer the type
     * based on type of the destination variable.
     * Check List below for supported transforms.
     *
     * @param T The type that this BundleProperty can handle
     * @param bundle The bundle to use
     * @param key The key to use
     * @param defaultValue The default value to use when there is no value
     *
     * Supported types for T:
     * ```
     * inferClass<IBinder>()
     * inferClass<Boolean>()
     * inferClass<Bundle>()
     * inferClass<Byte>()
     * inferClass<ByteArray>()
     * inferClass<Char>()
     * inferClass<CharArray>()
     * inferClass<CharSequence>()
     * inferClass<Array<CharSequence>>()
     * inferClass<Double>()
     * inferClass<DoubleArray>()
     * inferClass<Float>()
     * inferClass<FloatArray>()
     * inferClass<Int>()
     * inferClass<IntArray>()
     * inferClass<Long>()
     * inferClass<LongArray>()
     * inferClass<String>()
     * inferClass<Array<String>>()
     * inferClass<Short>()
     * inferClass<ShortArray>()
     * inferClass<Size>()
     * inferClass<SizeF>()
     *
     * ```
     *
     */
    inline fun <reified T : Any> create(
            bundle: Bundle,
            key: String,
            defaultValue: T? = null
    ): BundleProperty<T> {
        // Because T is reified, T::class is fixed at each call site. So a delegate typed Long
        // resolves to Long::class and the getLong/putLong branch without passing a class. A type
        // only known as a generic parameter upstream must itself be reified to get here.
        return create(bundle, key, T::class, defaultValue)
    }

    /** A no op property used for unrecognized types */
    private class NoOpBundleProperty<T : Any>(
            bundle: Bundle,
            key: String
    ) : BundleProperty<T>(bundle, key) {
        /**
         * Writes are discarded and reads return null through an unchecked cast, so the declared
         * non-null T is not backed by a real value. Nothing is ever read from or written to the
         * bundle passed to the constructor.
         */
        override var value: T
            set(_) = Unit
            get() = null as T
    }
}
