package br.cdn.tv.br.stbnative

import android.app.Application
import dagger.hilt.internal.GeneratedComponentManager
import di.ApplicationComponent

/**
 * The app; its component is what Hilt's fragment managers read from the application.
 */
class StbApplication : Application(), GeneratedComponentManager<Any> {
    private val component = ApplicationComponent()

    override fun generatedComponent(): Any = component
}
