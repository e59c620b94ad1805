/*
 * Returns by kind the host activity's ViewModel store (0), its default creation extras (1), or
 * otherwise the fragment itself.
 */
package player

class ActivityStoreProvider(
    private val fragment: PlayerFragment,
    private val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> fragment.requireActivity().viewModelStore
            1 -> fragment.requireActivity().defaultViewModelCreationExtras
            else -> fragment
        }
    }
}
