/*
 * Holds the suspended state of PlayerFragment.fetchChannels: label records the resume point and
 * result holds the value delivered on resumption. Resuming re-enters fetchChannels with this
 * object.
 */
package player;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public PlayerFragment savedFragment;
    public final PlayerFragment fragment;
    public int label;
    public Object result;

    public FetchContinuation(PlayerFragment playerFragment, ContinuationImpl continuation) {
        super(continuation);
        this.fragment = playerFragment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Flags the call as a resumption of the suspended fetch.
        this.label |= Integer.MIN_VALUE;
        return this.fragment.fetchChannels(this);
    }
}
