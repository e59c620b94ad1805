/*
 * Looks up a channel through the repository with the fragment's token and hands the result to the
 * player source loader on the main thread. On failure it logs the message, schedules token renewal
 * with the current delay and runs error recovery on the main thread.
 */
package player

import android.util.Log
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayerFragment.loadChannel(
    channel: ChannelData?,
    viewModel: ChannelViewModel,
    repository: ChannelService,
    newPlaylistItem: ChannelDTO?,
    fromStartup: Boolean,
    fromErrorRetry: Boolean
) {
    // With no channel given, this falls back to the current channel, then to the first entry of
    // the view model's channel list, which must then be non-empty.
    val channelId = if (channel == null)
        currentChannel?.id ?: viewModel.currentChannels.value.second[0].id
    else channel.id

    val channelResource = repository.findChannel(token!!, channelId)

    when (channelResource.status) {
        Status.SUCCESS -> {
            isPlayingStream = false
            withContext(Dispatchers.Main) {
                playerSourceLoader(
                    channelResource, newPlaylistItem, fromStartup, fromErrorRetry
                )
            }
        }
        else -> {
            Log.i("PlayerFragment", channelResource.message.toString())
            startTokenRenewal(tokenExpireDelay)
            isPlayingStream = true
            withContext(Dispatchers.Main) {
                errorRecoveryAction()
            }
        }
    }
}
