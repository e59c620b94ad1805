package player;

import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that fetches the guide channel from the repository using the captured serial,
 * mac, lang and country.
 */
public final class GuideChannelLambda extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Object>, Object> {
    public final String $mac;
    public final String $serial;
    public final String $lang;
    public final String $country;
    public final ChannelViewModel this$0;

    /**
     * The constructor takes serial before mac, unlike the field order. create must pass them in
     * this order.
     */
    public GuideChannelLambda(ChannelViewModel channelViewModel, String serial, String mac, String lang, String country, Continuation continuation) {
        super(2, continuation);
        this.this$0 = channelViewModel;
        this.$serial = serial;
        this.$mac = mac;
        this.$lang = lang;
        this.$country = country;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String lang = this.$lang;
        String country = this.$country;
        return new GuideChannelLambda(this.this$0, this.$serial, this.$mac, lang, country, continuation);
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Object> continuation) {
        return ((GuideChannelLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        ChannelsRepository channelsRepository = this.this$0.channelsRepository;
        String lang = this.$lang;
        String country = this.$country;
        // The repository result is returned as is. A failure on resume is rethrown by
        // throwOnFailure above.
        return channelsRepository.getGuideChannel(this.$serial, this.$mac, lang, country);
    }
}
