/*
 * Keeps a channel's guide current while that channel stays selected. Every minute it refetches the
 * EPG on the IO dispatcher when none is usable, or else moves currentProgram to the program now
 * airing, and mirrors the result onto fragment.currentChannel. It redraws the info overlay when
 * that overlay is visible, and stops once the scope is cancelled or fragment.currentChannelId
 * changes.
 */
package player

import android.view.View
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.epgRefreshCoroutine(dto: ChannelDTO, fragment: PlayerFragment) {
    if (!isActive || dto.id != fragment.currentChannelId) return
    delay(TimeUnit.MINUTES.toMillis(1))
    while (true) {
        if (dto.id != fragment.currentChannelId) return
        val epg = dto.epg
        val index = PlayerFragment.findCurrentProgramIndex(epg)
        if (epg == null || epg.programsList.isEmpty() || index < 0) {
            val dtoData = withContext(Dispatchers.IO) { fragment.fetchEpg(dto) }
            // Rechecked because the channel may have changed while the fetch ran; in that case the
            // result is dropped.
            if (dto.id != fragment.currentChannelId) return
            dto.addEpg(dtoData)
            // When no program matches, the negative index is clamped to 0.
            dto.epg?.currentProgram = PlayerFragment.findCurrentProgramIndex(dtoData).coerceAtLeast(0)
            fragment.currentChannel?.epg = dtoData
        } else if (epg.currentProgram != index) {
            epg.currentProgram = index
            fragment.currentChannel?.epg = epg
        }

        if (fragment.channelInfoLayout?.visibility == View.VISIBLE) {
            fragment.channelNumberText = fragment.getString(R.string.epgy_updating).uppercase()
            fragment.showChannelInfo(dto, true)
        }

        if (!isActive || dto.id != fragment.currentChannelId) return
        delay(TimeUnit.MINUTES.toMillis(1))
    }
}
