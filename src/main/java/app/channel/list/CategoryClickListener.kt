package app.channel.list

import android.view.View
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import state.ChannelUiState
import state.channels
import state.error

/**
 * Handles a tap on one category row and swaps the channel list to the channels of that category.
 */
class CategoryClickListener(
    private val adapter: CategoryAdapter,
    private val position: Int,
    private val category: Categories
) : View.OnClickListener {
    override fun onClick(view: View) {

        // Nothing happens while the adapter has no host.
        adapter.host?.apply {

            val categoryData = category

            pref.edit().putString("categoryName", categoryData.name).apply()

            mainActivity.hasFoco = false
            mainActivity.isChannelListVisible = false

            val currentState = viewModel.currentChannels.value

            // guarda a lista exibida antes de trocar de categoria
            viewModel.previousState.tryEmit(
                ChannelUiState(
                    (currentState as ChannelUiState).error,
                    (currentState as ChannelUiState).channels
                )
            )

            loadCategories()

            this.categories = categoryData

            // Keeps only the channels whose category ids include this id, compared as a Long.
            val filtered = (viewModel.currentChannels.value as ChannelUiState).channels.filter {
                    channelData ->
                channelData.categories.contains(categoryData.id.toLong())
            } as ArrayList<ChannelData>

            viewModel.setChannels(
                categoryData.name ?: viewModel.categories.value.firstOrNull().let { first ->
                    if (first != null) first.name else ""
                }, filtered
            )

            mainActivity.updateChannelList(
                categoryData.name ?: "", filtered
            )

            mainActivity.showCategory(
                categoryData,
                position,
                filtered,
                this@apply
            )
            // This is the position captured when the row was bound.
            channelDigits = position

            mainActivity.selectedCategory = this.categories!!.name

            if (categoryData.name.isNotEmpty()) {
                pref.edit().putString("categoryName", categoryData.name).apply()
            }
        }

    }

}
