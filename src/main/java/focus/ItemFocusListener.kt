package focus

/**
 * Told the adapter position of a channel row that gains focus.
 */
fun interface ItemFocusListener {
    fun onItemFocused(position: Int)
}
