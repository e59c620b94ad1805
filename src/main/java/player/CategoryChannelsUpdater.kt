package player

import android.view.View
import androidx.recyclerview.widget.DiffUtil
import app.channel.list.ChannelDiffCallback
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData

suspend fun PlayerFragment.updateCategoryChannels(channels: List<ChannelData>) {
    val viewModel = getViewModel()
    // Cache id of selected channel before replacing
    val selectedId = runCatching { viewModel.channelAt(viewModel.currentIndex).id }.getOrNull()

    channelsCache = channels
    channelList = channels

    // Filter by selected category
    val filtered = if (categories == null) {
        channels
    } else {
        channels.filter { cd ->
            cd.categories.any { it == categories!!.id.toLong() }
        }
    }

    // Validate selected channel still exists in new list (no selection counts as existing)
    val selectedStillExists = selectedId == null || channels.any { it.id == selectedId }
    // The full list replaces the filtered one only when the selection vanished and the filter
    // matched nothing.
    val listToUse = if (selectedStillExists || filtered.isNotEmpty()) filtered else channels

    val catName = categories?.name ?: viewModel.currentChannels.value.first
    viewModel.setChannels(catName, listToUse)

    val mainActivity = this.mainActivity
    mainActivity.updateChannelList(categories?.name.orEmpty(), listToUse)

    mainActivity.channelAdapter?.let { adapter ->
        val rv = mainActivity.binding.channelList
        if (rv.visibility == View.VISIBLE) {
            // The diff runs against the adapter's old channels, so it must be computed before they
            // are replaced.
            val diffResult = DiffUtil.calculateDiff(
                ChannelDiffCallback(adapter, listToUse)
            )
            adapter.channels = listToUse
            diffResult.dispatchUpdatesTo(adapter)
        }
    }
    mainActivity.channelsFlow?.tryEmit(listToUse)

    // When selected channel still exists, update index silently
    // (no auto-play). When it no longer exists, select first item and play.
    when {
        // An empty list leaves nothing to play.
        !selectedStillExists -> {
            viewModel.currentIndex = 0
            listToUse.firstOrNull()?.let { playChannel(true, it) }
        }
        // If the selected id is missing from the filtered list, the old index is kept.
        selectedId != null -> {
            val newIndex = listToUse.indexOfFirst { it.id == selectedId }
            if (newIndex >= 0) viewModel.currentIndex = newIndex
        }
    }
}
