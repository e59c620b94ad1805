package br.cdn.tv.br.stbnative.presentation.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.cdn.tv.br.stbnative.utils.Event
import org.greenrobot.eventbus.EventBus

/**
 * Takes "CHANNEL_PLAYER" broadcasts from other parts of the app and hands their "keyCode" to the
 * player as a remote-control key.
 */
class ChannelPlayerBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.hasExtra("keyCode")) EventBus.getDefault().post(Event(intent.getIntExtra("keyCode", 0)))
    }
}
