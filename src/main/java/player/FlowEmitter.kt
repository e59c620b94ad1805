/*
 * Kind 0 stores an account's parpass as the fragment's user name, or empty if null. Any other kind
 * passes the value to the activity as a String message.
 */
package player

import br.cdn.tv.br.stbnative.data.remote.responses.SelfAccount
import kotlinx.coroutines.flow.FlowCollector

class FlowEmitter(
    private val fragment: PlayerFragment,
    private val kind: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> fragment.userNameText = (value as SelfAccount?)?.parpass.orEmpty()
            else -> fragment.mainActivity.handleMessage(value as String)
        }
    }
}
