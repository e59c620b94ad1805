/*
 * Waits three seconds, fetches the EPG on the IO dispatcher and applies it only if the channel is
 * still the current one. It then restarts the guide refresh job and refreshes the channel info
 * when it is visible.
 */
package player

import android.view.View
import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun PlayerFragment.loadEpg(channelDTO: ChannelDTO) {
    delay(3_000L)
    val epgWithProgram = withContext(Dispatchers.IO) {
        fetchEpg(channelDTO)
    }
    val targetId = channelDTO.id
    if (targetId == currentChannelId) {
        channelDTO.addEpg(epgWithProgram)
        // A negative index from findCurrentProgramIndex falls back to program 0.
        channelDTO.epg?.currentProgram = PlayerFragment.findCurrentProgramIndex(epgWithProgram).takeIf { it >= 0 } ?: 0
        currentChannel?.epg = epgWithProgram

        // Cancelling first keeps only one refresh job running.
        loadGuideJob?.cancel()

        loadGuideJob = viewLifecycleOwner.lifecycleScope.launch {
            epgRefreshCoroutine(channelDTO, this@loadEpg)
        }
        if (channelInfoLayout?.visibility == View.VISIBLE) {
            showChannelInfo(channelDTO, true)
        }
    }
}
