package main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Asks the player to fill the side menu's channel list.
 */
class ChannelListViewModel : ViewModel() {
    val channelEvent = MutableLiveData<Unit>()
}
