/*
 * Suspends while collecting the view model's state flow, passing each state to a
 * ProvidersStateCollector bound to the activity.
 */
package app.provider.search

import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity

class ProvidersCollectJob(
    private val activity: SearchProvidersActivity,
) {

    suspend fun collect() {
        activity.viewModel.value.state.collect(ProvidersStateCollector(activity))
    }

}
