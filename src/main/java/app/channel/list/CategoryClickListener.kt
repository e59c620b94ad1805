/*
 * Switches the host player fragment to the category that was clicked. It saves the name in
 * preferences, hides the channel list and emits the current channel state as the previous state.
 * It then keeps only the channels tagged with the category id and pushes that filtered list to the
 * view model and to the main activity. If the adapter has no host, the click does nothing.
 */
package app.channel.list

import android.view.View
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import state.ChannelUiState
import state.channels
import state.categoryName

class CategoryClickListener(
    private val adapter: CategoryAdapter,
    private val position: Int,
    private val category: Categories
) : View.OnClickListener {
    override fun onClick(view: View) {

        adapter.host?.apply {

            pref.edit().putString("categoryName", category.name).apply()

            mainActivity.hasFoco = false
            mainActivity.isChannelListVisible = false

            // This snapshot is taken before setChannels runs, so previousState holds the list that
            // was on screen before the switch.
            val currentState = viewModel.currentChannels.value

            // guarda a lista exibida antes de trocar de categoria
            viewModel.previousState.tryEmit(
                ChannelUiState(
                    currentState.categoryName,
                    currentState.channels
                )
            )

            loadCategories()

            this.categories = category

            // The id is converted to Long to match the element type of each channel's categories.
            // For example, category id 7 keeps every channel whose categories include 7L.
            val filtered = viewModel.currentChannels.value.channels.filter {
                    channelData ->
                channelData.categories.contains(category.id.toLong())
            }

            // If the category name is null, the first category's name is used instead, or "" when
            // the categories list is empty.
            viewModel.setChannels(
                category.name ?: viewModel.categories.value.firstOrNull().let { first ->
                    if (first != null) first.name else ""
                }, filtered
            )

            mainActivity.updateChannelList(
                category.name ?: "", filtered
            )

            mainActivity.showCategory(
                category,
                position,
                filtered,
                this@apply
            )
            // The clicked row position is stored in channelDigits.
            channelDigits = position

            mainActivity.selectedCategory = this.categories!!.name

            if (category.name.isNotEmpty()) {
                pref.edit().putString("categoryName", category.name).apply()
            }
        }

    }

}
