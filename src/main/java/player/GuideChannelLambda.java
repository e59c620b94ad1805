package player;

import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that fetches a channel's guide from the repository using the captured guide id,
 * token and time window.
 */
public final class GuideChannelLambda extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Object>, Object> {
    public final String token;
    public final String guide;
    public final String start;
    public final String end;
    public final ChannelViewModel viewModel;

    /**
     * The constructor takes the guide id before the token, unlike the field order. create must pass
     * them in this order.
     */
    public GuideChannelLambda(ChannelViewModel channelViewModel, String guide, String token, String start, String end, Continuation continuation) {
        super(2, continuation);
        this.viewModel = channelViewModel;
        this.guide = guide;
        this.token = token;
        this.start = start;
        this.end = end;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new GuideChannelLambda(this.viewModel, this.guide, this.token, this.start, this.end, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Object> continuation) {
        return ((GuideChannelLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        ChannelsRepository channelsRepository = this.viewModel.channelsRepository;
        // The repository result is returned as is. A failure on resume is rethrown by
        // throwOnFailure above.
        return channelsRepository.getGuideChannel(this.guide, this.token, this.start, this.end);
    }
}
