/*
 * Builds the dependencies for each activity: a provider of the private "Storage" preferences and a
 * lookup that returns the activity's single ChannelsViewModel.
 */
package di

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.channels.ChannelsViewModel
import br.cdn.tv.br.stbnative.data.repository.CategoryRepository
import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository
import br.cdn.tv.br.stbnative.utils.ResourceProvider
import javax.inject.Provider

/**
 * What the app's fragments get injected, per activity: the "Storage" preferences and the
 * activity's ChannelsViewModel.
 */
class ChannelsComponentImpl(private val activity: ComponentActivity) {
    /**
     * Each get() asks the activity again, and Android caches preferences by name, so every call
     * yields the same instance.
     */
    @JvmField
    val sharedPreferencesProvider: Provider<SharedPreferences> =
        Provider { activity.getSharedPreferences("Storage", Context.MODE_PRIVATE) }

    companion object {
        @JvmStatic
        fun provideViewModel(impl: ChannelsComponentImpl): ChannelsViewModel {
            // The repositories and ResourceProvider get the application context, so the view model
            // does not keep the activity alive.
            val context = impl.activity.applicationContext
            val factory = viewModelFactory {
                initializer { ChannelsViewModel(ChannelsRepository(context), CategoryRepository(context), ResourceProvider(context)) }
            }
            // The factory runs only when the activity's store has no ChannelsViewModel yet; later
            // calls from any fragment return that same instance.
            return ViewModelProvider(impl.activity, factory)[ChannelsViewModel::class.java]
        }
    }
}
