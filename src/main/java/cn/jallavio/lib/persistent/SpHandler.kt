/*
 * Wraps one private preferences file that is opened once and shared by every method. put picks the
 * typed editor call by the value's runtime type, and a null value removes the key instead. The
 * getters catch ClassCastException, thrown when the stored type differs from the requested one,
 * and fall back to the default. put and remove return the handler, so calls can be chained.
 */
package cn.jallavio.lib.persistent

import android.content.Context
import android.content.SharedPreferences

class SpHandler(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences(".default", Context.MODE_PRIVATE)

    fun put(key: String, value: Any?): SpHandler {
        // A null value means delete, so put(k, null) behaves exactly like remove(k).
        if (value == null) {
            remove(key)
            return this
        }

        // The edit is saved with apply(), which updates the in-memory map at once and writes to
        // disk in the background.
        val e = sp.edit()
        // Values of any other type are ignored
        when (value) {
            is Boolean -> e.putBoolean(key, value)
            is Int -> e.putInt(key, value)
            is Long -> e.putLong(key, value)
            is Float -> e.putFloat(key, value)
            is String -> e.putString(key, value)
            is Set<*> -> e.putStringSet(key, value as MutableSet<String>)
        }
        e.apply()
        return this
    }

    /**
     * A null default becomes false. Example: after put("a", "x"), getBoolean("a", true) hits the
     * ClassCastException and returns true.
     */
    fun getBoolean(key: String, defValue: Boolean? = false): Boolean {
        try {
            return sp.getBoolean(key, defValue ?: false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
        return defValue ?: false
    }

    /**
     * This works like getBoolean: a null default becomes 0, and a key holding another type yields
     * the default.
     */
    fun getInt(key: String, defValue: Int? = 0): Int {
        try {
            return sp.getInt(key, defValue ?: 0)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return defValue ?: 0
    }

    fun getLong(key: String, defValue: Long? = 0): Long {
        try {
            return sp.getLong(key, defValue ?: 0)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return defValue ?: 0
    }

    fun getFloat(key: String, defValue: Float? = 0f): Float {
        try {
            return sp.getFloat(key, defValue ?: 0f)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return defValue ?: 0f
    }

    /**
     * The default may be null here and is passed through unchanged, both when the key is missing
     * and when its type differs.
     */
    fun getString(key: String, defValue: String? = null): String? {
        try {
            return sp.getString(key, defValue)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return defValue
    }

    fun getStringSet(key: String, defValue: Set<String>? = null): Set<String>? {
        try {
            return sp.getStringSet(key, defValue)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        return defValue
    }

    /**
     * Returns true for a key of any stored type.
     */
    fun contains(key: String): Boolean {
        return sp.contains(key)
    }

    fun remove(key: String): SpHandler {
        sp.edit().remove(key).apply()
        return this
    }

    /**
     * Removes every key in this preferences file, not just those written through put.
     */
    fun clear() {
        sp.edit().clear().apply()
    }
}
