/*
 * Collects the view model's EPG flow and applies each value on Main through SetEpgLambda. A newer
 * EPG cancels an unfinished apply.
 */
package player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

class EpgCollectCoroutine(private val fragment: PlayerFragment) {

    suspend fun collect() {
        fragment.viewModel.epg.collectLatest { epg ->
            withContext(Dispatchers.Main, PlayerFragment.asBlock<Unit>(SetEpgLambda(fragment, epg, null)))
        }
    }
}
