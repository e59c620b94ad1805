/*
 * Supplies CreationExtras for a ViewModel lookup. It uses the lazily resolved owner's default
 * extras when the owner provides a default factory, and CreationExtras.Empty otherwise.
 */
package player

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

internal class CreationExtrasFallbackLambda(
    private val viewModelsLazy: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras =
        (viewModelsLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
}
