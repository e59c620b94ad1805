/*
 * Loads providers once from the repository when created, and exposes the outcome as a state flow
 * that starts at LoadingState. On success it keeps the provider list, and a premium app also
 * fetches a dev list before success is emitted. isProviderAllowed then checks typed input against
 * both lists in premium apps and allows any input otherwise.
 */
package app.provider.search

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.cdn.tv.br.stbnative.data.remote.responses.Provider
import br.cdn.tv.br.stbnative.data.repository.ProviderRepository
import br.cdn.tv.br.stbnative.presentation.util.ErrorState
import br.cdn.tv.br.stbnative.presentation.util.LoadingState
import br.cdn.tv.br.stbnative.presentation.util.SuccessState
import br.cdn.tv.br.stbnative.presentation.util.ViewState
import br.cdn.tv.br.stbnative.utils.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProvidersViewModel(private val providerRepository: ProviderRepository) : ViewModel() {
    private val tag = "ProvidersViewModel"

    /**
     * tryEmit on a MutableStateFlow always succeeds, and collectors see only the latest state.
     */
    private val mutableState = MutableStateFlow<ViewState>(LoadingState)
    val state: StateFlow<ViewState> = mutableState.asStateFlow()

    // kept to validate provider input
    private var premiumProviders: List<Provider> = emptyList()
    private var devProviders: List<Provider> = emptyList()

    private val isPremium: Boolean = providerRepository.isPremiumApp()

    init {
        viewModelScope.launch {

            val apiResource = providerRepository.getAll()
            when (apiResource) {
                is Resource.Success -> {
                    premiumProviders = apiResource.data!!
                    if (isPremium) {
                        // The dev list is fetched before the success state is emitted, so
                        // collectors see success only after both loads have finished.
                        devProviders = fetchDevProviders()
                    }
                }

                is Resource.Error -> {
                    mutableState.tryEmit(ErrorState(apiResource.message!!))
                    return@launch
                }

                is Resource.Loading -> {
                    mutableState.tryEmit(LoadingState)
                    return@launch
                }
            }

            // The success state carries only the premium list; the dev list is kept just for
            // validation.
            mutableState.tryEmit(SuccessState(premiumProviders))
        }
    }

    private suspend fun fetchDevProviders(): List<Provider> {
        // An error or loading result yields an empty list, so a missing dev list only narrows what
        // isProviderAllowed accepts.
        return when (val result = providerRepository.getProvidersDev()) {
            is Resource.Success -> result.data.orEmpty()
            is Resource.Error -> {
                Log.d(tag, "Could not load providers-dev for premium validation.")
                emptyList()
            }
            is Resource.Loading -> emptyList()
        }
    }

    fun isProviderAllowed(providerInput: String): Boolean {
        // Starts as true, so non-premium apps accept any input without checking.
        var isProviderAllowed = true

        if (isPremium) {
            val normalizedProvider = ProviderValidator.normalize(providerInput)
            // Input that normalizes to empty is always rejected; otherwise it must be listed in
            // the premium list or the dev list.
            isProviderAllowed =
                normalizedProvider.isNotEmpty() &&
                    (ProviderValidator.isListed(normalizedProvider, premiumProviders) ||
                        ProviderValidator.isListed(normalizedProvider, devProviders))
        }

        Log.d(tag, "Provider validation result: isPremium=$isPremium, allowed=$isProviderAllowed")
        return isProviderAllowed
    }

}
