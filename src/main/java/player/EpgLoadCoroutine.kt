package player

import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.epgLoadCoroutine(viewModel: ChannelViewModel, channelId: String, name: String, date1: String, date2: String) {
    // Resets the state to an empty Epg so earlier programs don't show while loading.
    viewModel.epgState.value = Epg(0, emptyList(), 0)
    val epgDeferred = async { guideChannelLambda(viewModel, channelId, name, date1, date2) }
    epgDeferred.await().collect(EpgFlowCollector(viewModel))
}
