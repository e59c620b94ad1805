package br.cdn.tv.br.stbnative.presentation.util

import br.cdn.tv.br.stbnative.data.remote.responses.Provider

/**
 * What the provider search screen shows: a load error, loading, or the loaded providers.
 */
sealed class ViewState

data class ErrorState(val message: String) : ViewState()

object LoadingState : ViewState()

data class SuccessState(val providers: List<Provider>) : ViewState()
