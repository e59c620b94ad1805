package player;

import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that hands one captured ChannelDTO to PlayerFragment.loadChannel.
 */
public final class LoadChannelDtoLambda extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final ChannelDTO $dto;
    public final PlayerFragment this$0;

    public LoadChannelDtoLambda(ChannelDTO channelDTO, Continuation continuation, PlayerFragment playerFragment) {
        super(2, continuation);
        this.this$0 = playerFragment;
        this.$dto = channelDTO;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        PlayerFragment playerFragment = this.this$0;
        return new LoadChannelDtoLambda(this.$dto, continuation, playerFragment);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((LoadChannelDtoLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // This returns loadChannel's result directly. A failure passed on resume is rethrown by
        // the line above instead.
        return PlayerFragment.loadChannel(this.this$0, this.$dto);
    }
}
