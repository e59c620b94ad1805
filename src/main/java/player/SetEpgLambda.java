/*
 * Coroutine body that attaches a fetched Epg to the fragment's current channel and redraws the
 * channel info overlay, after setting the channel number text to a string resource.
 */
package player;

import br.cdn.tv.br.stbnative.R;
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO;
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class SetEpgLambda extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final Epg epg;
    public final PlayerFragment fragment;

    public SetEpgLambda(PlayerFragment playerFragment, Epg epg, Continuation continuation) {
        super(2, continuation);
        this.fragment = playerFragment;
        this.epg = epg;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SetEpgLambda(this.fragment, this.epg, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((SetEpgLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        PlayerFragment playerFragment = this.fragment;
        // Set before showChannelInfo, so that call sees the new text.
        playerFragment.channelNumberText = playerFragment.getString(R.string.req_ok_check_epg);
        ChannelDTO channelDTO = playerFragment.currentChannel;
        // With no current channel the Epg is dropped, but showChannelInfo is still called, with
        // null.
        if (channelDTO != null) {
            channelDTO.setEpg(this.epg);
        }
        playerFragment.showChannelInfo(playerFragment.currentChannel, true);
        return Unit.INSTANCE;
    }
}
