/*
 * Loads one channel's guide. It first resets viewModel.epg to an empty Epg, runs
 * GuideChannelLambda through PlayerFragment.asBlock as an async child of the receiver scope, then
 * awaits the resulting Flow and collects it with an EpgFlowCollector for the given id.
 */
package player

import br.cdn.tv.br.stbnative.data.model.EpgResponse
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun CoroutineScope.epgLoadCoroutine(viewModel: ChannelViewModel, id: Int, guide: String, token: String, start: String, end: String) {
    viewModel.epg.value = Epg(0, emptyList(), 0)
    val epgDeferred = async(block = PlayerFragment.asBlock<Flow<List<EpgResponse>?>>(GuideChannelLambda(viewModel, guide, token, start, end, null)))
    // The cast only retypes the collector for collect, and generics are erased, so it is not
    // checked at runtime.
    @Suppress("UNCHECKED_CAST")
    epgDeferred.await().collect(EpgFlowCollector(viewModel, id) as FlowCollector<List<EpgResponse>?>)
}
