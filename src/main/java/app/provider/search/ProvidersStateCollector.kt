/*
 * Applies each view state from the view model to the activity's flags and views. An error clears
 * the adapter, hides the list and loading view, and shows a long snackbar. A loading state hides
 * the same two views. A success builds a new ProvidersAdapter over a copy of the providers and
 * attaches it to the list, with the activity as its listener.
 */
package app.provider.search

import android.view.View
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.remote.responses.Provider
import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity
import br.cdn.tv.br.stbnative.presentation.util.ErrorState
import br.cdn.tv.br.stbnative.presentation.util.LoadingState
import br.cdn.tv.br.stbnative.presentation.util.SuccessState
import br.cdn.tv.br.stbnative.presentation.util.ViewState
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.FlowCollector

class ProvidersStateCollector(private val activity: SearchProvidersActivity) : FlowCollector<ViewState> {
    override suspend fun emit(value: ViewState) {
        when (value) {
            is ErrorState -> {
                activity.hasProviders = false
                activity.hasError = true

                activity.providersAdapter = null
                activity.binding.providersList.adapter = null
                activity.binding.providersList.visibility = View.INVISIBLE
                activity.binding.loadingView.visibility = View.GONE

                // Error and loading both pass false here, and only success passes true.
                activity.updateLoading(false)

                val eMsg = activity.getString(R.string.provider_search_return_error)

                Snackbar.make(activity.binding.container, eMsg, Snackbar.LENGTH_LONG).show()
            }

            LoadingState -> {
                activity.hasProviders = false
                activity.hasError = false

                activity.binding.providersList.visibility = View.INVISIBLE
                activity.binding.loadingView.visibility = View.GONE

                activity.updateLoading(false)
            }

            is SuccessState -> {
                activity.hasProviders = true
                activity.hasError = false

                activity.updateLoading(true)

                // An empty success returns after setting the flags and loading call, so any
                // adapter already attached stays in place.
                if (value.providers.isEmpty()) {
                    return
                }

                // The adapter gets its own list, separate from the one held in the state.
                val providersCopy = ArrayList<Provider>()
                for (provider in value.providers) {
                    providersCopy.add(provider)
                }
                val adapter = ProvidersAdapter(providersCopy)

                activity.providersAdapter = adapter
                // Both back-references are set on the adapter before it is attached to the list.
                adapter.activity = activity
                adapter.listener = activity
                activity.binding.providersList.adapter = adapter
            }
        }
    }

}
