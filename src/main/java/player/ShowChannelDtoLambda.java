/*
 * Coroutine body that passes its captured ChannelDTO to PlayerFragment.loadChannel and returns
 * that call's result. create copies the DTO and fragment into a fresh instance for each start.
 */
package player;

import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ShowChannelDtoLambda extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final ChannelDTO dto;
    public final PlayerFragment fragment;

    public ShowChannelDtoLambda(ChannelDTO channelDTO, Continuation continuation, PlayerFragment playerFragment) {
        super(2, continuation);
        this.fragment = playerFragment;
        this.dto = channelDTO;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ShowChannelDtoLambda(this.dto, continuation, this.fragment);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((ShowChannelDtoLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resumption is rethrown before the channel is loaded.
        ResultKt.throwOnFailure(obj);
        // The return value of loadChannel becomes this body's result, including the suspension
        // marker if loadChannel suspends.
        return PlayerFragment.loadChannel(this.fragment, this.dto);
    }
}
