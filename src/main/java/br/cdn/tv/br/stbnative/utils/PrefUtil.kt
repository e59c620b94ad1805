package br.cdn.tv.br.stbnative.utils

import android.content.SharedPreferences
import com.google.gson.Gson

object PrefUtil {
    /**
     * Reads an object stored as JSON under key; null when nothing is stored.
     */
    fun <T> getObjectFromSharedPreferences(preferences: SharedPreferences, key: String, type: Class<T>): T? =
        preferences.getString(key, null)?.let { Gson().fromJson(it, type) }
}
