package br.cdn.tv.br.stbnative.utils

import android.content.Context
import android.content.SharedPreferences
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import java.util.Properties

/**
 * Reads the settings file that ships with the app (assets/config.properties). Once a provider is
 * chosen, its "baseUrl" preference replaces BASE_URL. A missing key reads as "".
 */
class Config(context: Context, private val preferences: SharedPreferences) {
    private val properties = Properties().apply {
        context.assets.open("config.properties").use { load(it) }
    }

    operator fun get(key: PropertiesEnum): String {
        val value = if (key == PropertiesEnum.BASE_URL) {
            preferences.getString("baseUrl", null) ?: properties.getProperty(key.name, "")
        } else {
            properties.getProperty(key.name, "")
        }
        // URLs are joined by plain concatenation, so the base URL always ends with a slash.
        return if (key == PropertiesEnum.BASE_URL && value.isNotEmpty() && !value.endsWith("/")) "$value/" else value
    }
}
