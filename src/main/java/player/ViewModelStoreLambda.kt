/*
 * Supplies the ViewModelStore for a ViewModel lookup. It reads the store from the lazily resolved
 * owner, so the owner is created only when the store is first needed.
 */
package player

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreLambda(
    private val viewModelsLazy: Lazy<ViewModelStoreOwner>,
    private val kind: Int
) : () -> ViewModelStore {
    // Every variant resolves to the owner's store.
    override fun invoke(): ViewModelStore = when (kind) {
        0 -> viewModelsLazy.value.viewModelStore
        1 -> viewModelsLazy.value.viewModelStore
        else -> viewModelsLazy.value.viewModelStore
    }
}
