/*
 * Picks the ViewModelProvider.Factory for a lookup. It uses the lazily resolved owner's default
 * factory when the owner has one, and otherwise the given PlayerFragment's own default factory;
 * reading the lazy value forces the owner to resolve.
 */
package player

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

internal class DefaultFactoryFallbackLambda(
    private val fragment: PlayerFragment,
    private val viewModelsLazy: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        val owner = viewModelsLazy.value
        return ((owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory)
    }
}
