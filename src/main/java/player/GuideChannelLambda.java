package player;

import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that fetches the guide channel from the repository using the captured serial,
 * mac, lang and country.
 */
public final class GuideChannelLambda extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Object>, Object> {
    public final String mac;
    public final String serial;
    public final String lang;
    public final String country;
    public final ChannelViewModel viewModel;

    /**
     * The constructor takes serial before mac, unlike the field order. create must pass them in
     * this order.
     */
    public GuideChannelLambda(ChannelViewModel channelViewModel, String serial, String mac, String lang, String country, Continuation continuation) {
        super(2, continuation);
        this.viewModel = channelViewModel;
        this.serial = serial;
        this.mac = mac;
        this.lang = lang;
        this.country = country;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new GuideChannelLambda(this.viewModel, this.serial, this.mac, this.lang, this.country, continuation);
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
        return channelsRepository.getGuideChannel(this.serial, this.mac, this.lang, this.country);
    }
}
