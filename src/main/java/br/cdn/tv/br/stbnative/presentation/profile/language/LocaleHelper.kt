package br.cdn.tv.br.stbnative.presentation.profile.language

import android.content.Context
import java.util.Locale

object LocaleHelper {
    /**
     * Makes language the default locale and applies it to the context's resources.
     */
    fun applyLocale(context: Context, language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
