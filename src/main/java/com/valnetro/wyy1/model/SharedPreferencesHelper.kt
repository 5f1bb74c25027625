/*
 * String access to one named, private SharedPreferences file. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background.
 */
package com.valnetro.wyy1.model

import android.content.Context

class SharedPreferencesHelper(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun remove(key: String) = prefs.edit().remove(key).apply()
}
