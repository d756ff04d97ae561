@file:JvmName("SharedPreferencesExtensions")

package com.fenrolio.android.util.sharedprefs

import android.content.SharedPreferences
import android.os.Bundle
import com.fenrolio.android.common.PMDUtils
import org.apache.commons.lang.StringUtils

/**
 * Super hacky way to store the current layer of a bundle
 */
private const val BUNDLE_KEY_SEPARATOR = "§§§"

/**
 * Store a set of longs into a [SharedPreferences.Editor]
 */
fun SharedPreferences.Editor.putLongSet(key: String, set: Set<Long>?): SharedPreferences.Editor {
    // A null set removes the key instead of storing an empty set.
    if (set == null) return this.remove(key)
    return this.putStringSet(key, HashSet<String>().apply {
        set.forEach {
            add(it.toString())
        }
    })
}

/**
 * Retrieves a set of longs from [SharedPreferences]
 */
fun SharedPreferences.getLongSet(key: String, defaultValue: Set<Long>?): Set<Long>? {
    // Entries that don't parse as Long are dropped. defaultValue is used only when no string set
    // is stored.
    return this.getStringSet(key, null)?.let {
        val output = HashSet<Long>()
        it.mapNotNullTo(output) { it.toLongOrNull() }
        output
    } ?: defaultValue
}

/**
 * Attempt putting a [Bundle] into shared prefs
 *
 * This is really a hacky way to convert the bundle to a series of primitives, which will then
 * get written to [SharedPreferences]
 */
fun SharedPreferences.putBundle(key: String, bundle: Bundle?): SharedPreferences.Editor {
    // Keys are flattened as key§§§child, with one more separator per nesting level. For example,
    // "a" holding bundle "b" with entry "c" is stored as "a§§§b§§§c".
    val updatedKey = key + BUNDLE_KEY_SEPARATOR

    //remove old values
    val editor = this.edit()

    // Old entries under this prefix are removed first, so keys missing from the new bundle don't
    // survive. Android applies an editor's removals before its puts, so rewritten keys keep their
    // new values. Nothing is committed here; the caller must apply or commit the returned editor.
    val allKeys = this.all.keys
    for (allKey in allKeys) {
        if (allKey.startsWith(updatedKey)) {
            editor.remove(allKey)
        }
    }

    //add new values
    putBundleValues(editor, updatedKey, bundle)

    return editor
}

/**
 * Storing a bundle requires storing's it values distinctly
 */
private fun putBundleValues(editor: SharedPreferences.Editor, prefix: String, bundle: Bundle?) {
    bundle?.let {
        for (key in it.keySet()) {
            val keyWithPrefix = prefix + key
            val value = it[key]
            val actionTaken = when (value) {
                // A null value removes the key, since SharedPreferences has no stored null.
                null -> editor.remove(keyWithPrefix)
                is Int -> editor.putInt(keyWithPrefix, value)
                is Long -> editor.putLong(keyWithPrefix, value)
                is Float -> editor.putFloat(keyWithPrefix, value)
                is Boolean -> editor.putBoolean(keyWithPrefix, value)
                is CharSequence -> editor.putString(keyWithPrefix, value.toString())
                is Bundle -> putBundleValues(editor, keyWithPrefix + BUNDLE_KEY_SEPARATOR, value)
                else -> {
                    // Other types, such as Double or arrays, are not stored.
                    PMDUtils.logWarningOnProdButCrashDebug(IllegalArgumentException("Unsupported data type when storing bundle. Storing bundle: "
                            + prefix + " Class is " + value.javaClass.name))
                }
            }
        }
    }
}

/**
 * Retrieves a bundle from [SharedPreferences]
 *
 * @return will return null in the event there are no keys starting with the provided key
 */
fun SharedPreferences.getBundle(key: String): Bundle? {
    //currently just recursively calls and re-adds to a bundle
    val updatedKey = key + BUNDLE_KEY_SEPARATOR

    // Stays null when no key has the prefix, which is how an absent bundle is reported. A bundle
    // stored with no entries also reads back as null.
    var bundle: Bundle? = null
    val allKeys = this.all.keys
    for (allKey in allKeys) {
        if (allKey.startsWith(updatedKey)) {
            if (bundle == null) {
                bundle = Bundle()
            }
            val suffix = StringUtils.removeStart(allKey, updatedKey)
            // A separator in the suffix marks a nested bundle, which is rebuilt by recursing on
            // the longer prefix. A nested bundle with several keys is rebuilt once per key, each
            // time replacing an identical copy.
            if (suffix.contains(BUNDLE_KEY_SEPARATOR)) {
                val nextSubKey = StringUtils.substringBefore(suffix, BUNDLE_KEY_SEPARATOR)
                val subBundle = getBundle(updatedKey + nextSubKey)
                if (subBundle != null) {
                    bundle.putBundle(nextSubKey, subBundle)
                }
            } else {
                val value = this.all[allKey]
                value?.let {
                    // Only the types that putBundleValues writes are restored. Int and Long stay
                    // distinct because SharedPreferences keeps their types.
                    when (it) {
                        is Int -> bundle.putInt(suffix, it)
                        is Long -> bundle.putLong(suffix, it)
                        is Float -> bundle.putFloat(suffix, it)
                        is Boolean -> bundle.putBoolean(suffix, it)
                        is CharSequence -> bundle.putString(suffix, it.toString())
                        else -> PMDUtils.logWarningOnProdButCrashDebug(IllegalArgumentException("Unsupported data type when reading bundle. Looking up bundle: "
                                + key + " Class is " + it.javaClass.name))
                    }
                }
            }
        }
    }
    return bundle
}
