/*
 * Returns on each call either the activity's view model store or its default creation extras,
 * chosen by the element type given at construction; any nonzero type yields the extras.
 */
package app.provider.search

import br.cdn.tv.br.stbnative.presentation.auth.searchProviders.SearchProvidersActivity

class StoreOrExtrasGetter(
    private val activity: SearchProvidersActivity,
    private val elementType: Int,
) : (() -> Any) {
    override fun invoke(): Any = when (elementType) {
        ELEMENT_VIEW_MODEL_STORE_OWNER -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }

    companion object {
        const val ELEMENT_VIEW_MODEL_STORE_OWNER = 0
    }
}
