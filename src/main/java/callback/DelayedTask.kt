package callback

import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import player.PlayerFragment

/**
 * Runs after the resumed channel started: the side menu shows its name and keeps its row selected.
 */
class DelayedTask(
    private val fragment: PlayerFragment,
    private val channel: ChannelDTO,
    val kind: Int,
    private val data: Any?
) : Runnable {
    override fun run() {
        fragment.mainActivity.setChannelName(channel.name)
        val index = fragment.viewModel.currentChannels.value.second.indexOf(data as ChannelData?)
        if (index >= 0) fragment.mainActivity.selectedPosition = index
    }
}
