/*
 * Supplies the activity's default ViewModel factory as a no-argument function, reading it again on
 * each call.
 */
package app.provider.search

import androidx.lifecycle.ViewModelProvider
import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity

class DefaultFactoryGetter(private val activity: SearchProvidersActivity) : (() -> ViewModelProvider.Factory) {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
