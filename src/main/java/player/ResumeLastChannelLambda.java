/*
 * Picks which channel to play and starts both playback and EPG loading for it. The list comes from
 * the second element of the view model's currentChannels pair. When isLocked is set, the channel
 * matching the saved idLastChannel preference is chosen and the view model's index and name are
 * updated; otherwise the first channel is used. Playback starts only if a channel was found, the
 * scope is still active and the fragment is at least STARTED, and a DelayedTask is then posted
 * half a second later.
 */
package player;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import br.cdn.tv.br.stbnative.data.mapper.ChannelMapperKt;
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO;
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData;

import callback.DelayedTask;

import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.flow.StateFlow;

public final class ResumeLastChannelLambda extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Holds the CoroutineScope passed to create, which invokeSuspend reads to check that the scope
     * is still active.
     */
    public Object scope;
    public final PlayerFragment fragment;

    public ResumeLastChannelLambda(PlayerFragment playerFragment, Continuation continuation) {
        super(2, continuation);
        this.fragment = playerFragment;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ResumeLastChannelLambda resumeLastChannelLambda = new ResumeLastChannelLambda(this.fragment, continuation);
        resumeLastChannelLambda.scope = obj;
        return resumeLastChannelLambda;
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        return ((ResumeLastChannelLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        PlayerFragment playerFragment = this.fragment;
        ChannelViewModel viewModel = playerFragment.getViewModel();
        boolean locked = playerFragment.isLocked;
        StateFlow channelState = viewModel.getCurrentChannels();
        List channels = (List) ((kotlin.Pair) channelState.getValue()).getSecond();
        ChannelData channelData = null;
        Object found = null;
        // An empty list leaves found null, so nothing is played.
        if (!channels.isEmpty()) {
            if (locked) {
                SharedPreferences preferences = viewModel.preferences;
                // A missing preference yields 0, which matches a channel only if one has id 0.
                int lastChannelId = preferences.getInt("idLastChannel", 0);
                Iterator iterator = ((Iterable) ((kotlin.Pair) channelState.getValue()).getSecond()).iterator();
                int index = 0;
                // Records the position of the saved id in the view model, and the last match wins
                // if ids repeat. Example: saved id 42 at position 3 sets currentIndex to 3.
                while (iterator.hasNext()) {
                    int nextIndex = index + 1;
                    if (index >= 0) {
                        ChannelData current = (ChannelData) iterator.next();
                        if (lastChannelId == current.getId()) {
                            viewModel.currentIndex = index;
                            viewModel.currentChannelName = current.getName();
                        }
                        index = nextIndex;
                    } else {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                }
                // A second pass finds the first channel with the saved id, and that channel is the
                // one played.
                Iterator channelIterator = channels.iterator();
                while (true) {
                    if (!channelIterator.hasNext()) {
                        found = null;
                        break;
                    }
                    found = channelIterator.next();
                    if (((ChannelData) found).getId() == lastChannelId) {
                        break;
                    }
                }
                channelData = (ChannelData) found;
                if (found == null) {
                    // No channel has the saved id, so the fallback is the first channel.
                    channelData = (ChannelData) CollectionsKt.first(channels);
                    found = channelData;
                }
            } else {
                channelData = (ChannelData) CollectionsKt.first(channels);
                found = channelData;
            }
        }
        // All three conditions must hold. A cancelled scope or a fragment below STARTED starts
        // nothing.
        if (found != null && CoroutineScopeKt.isActive(coroutineScope) && playerFragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // playChannel gets ChannelData rebuilt from this DTO, while startEpgLoad and the
            // DelayedTask get the DTO itself.
            ChannelDTO channelDTO = ChannelMapperKt.toChannelDTO(channelData);
            playerFragment.playChannel(true, ChannelMapperKt.toChannelData(channelDTO));
            PlayerFragment.startEpgLoad(playerFragment, channelDTO);
            // The DelayedTask runs 500 ms later on the main thread, given the fragment, the DTO, 6
            // and the chosen channel.
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(playerFragment, channelDTO, 6, found), 500L);
        }
        return Unit.INSTANCE;
    }
}
