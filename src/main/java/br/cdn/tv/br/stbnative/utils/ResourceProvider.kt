package br.cdn.tv.br.stbnative.utils

import android.content.Context

/**
 * Gives view models the app's string resources without holding an activity.
 */
class ResourceProvider(private val context: Context) {
    fun getString(id: Int): String = context.getString(id)
}
