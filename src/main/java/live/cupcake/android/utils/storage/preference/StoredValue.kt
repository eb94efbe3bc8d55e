/*
 * Reads and writes one preferences entry.
 */
package live.cupcake.android.utils.storage.preference

import android.content.SharedPreferences

/** One value kept in SharedPreferences under key; Boolean and Long values. */
class StoredValue<T>(private val prefs: SharedPreferences, private val key: String, private val default: T) {
    @Suppress("UNCHECKED_CAST")
    fun get(): T = (prefs.all[key] ?: default) as T

    fun set(value: T) {
        val editor = prefs.edit()
        // Only a Long takes putLong; anything else is cast to Boolean and throws if it is not one.
        if (value is Long) editor.putLong(key, value) else editor.putBoolean(key, value as Boolean)
        editor.apply()
    }
}
