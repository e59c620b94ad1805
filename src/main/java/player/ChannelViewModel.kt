package player

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import auth.TokenRequest
import br.cdn.tv.br.stbnative.data.mapper.toChannelDTO
import br.cdn.tv.br.stbnative.data.remote.responses.SelfAccount
import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelDTO
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.presentation.channel.data.Epg
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import state.ChannelUiState

/**
 * The player's state, shared with MainActivity: the shown channel list and the index of the
 * current channel in it, the categories, the current guide, parental unlock and the account.
 */
class ChannelViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField
    val preferences: SharedPreferences = application.getSharedPreferences("Storage", Context.MODE_PRIVATE)

    @JvmField
    val channelsRepository = ChannelsRepository(application)

    /**
     * The shown list: the name of its category and its channels.
     */
    val mutableCurrentChannels = MutableStateFlow<Pair<String, List<ChannelData>>>(Pair("", emptyList()))
    val currentChannels: StateFlow<Pair<String, List<ChannelData>>> = mutableCurrentChannels

    val mutableCategories = MutableStateFlow<List<Categories>>(emptyList())
    val categories: StateFlow<List<Categories>> = mutableCategories

    /**
     * The list shown before the last category change.
     */
    val previousState = MutableStateFlow<ChannelUiState>(Pair("", emptyList()))

    /**
     * The guide last loaded; its id is the channel it belongs to.
     */
    val epg = MutableStateFlow(Epg(0, emptyList(), 0))

    val streamState = MutableStateFlow<String?>(null)
    val parentalUnlocked = MutableStateFlow(false)

    /**
     * The chosen category's name and whether it is the favourites list.
     */
    val categoryState = MutableStateFlow(Pair("", false))

    /**
     * Messages for the user.
     */
    val sharedFlow = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val accountFlow = MutableStateFlow<SelfAccount?>(null)

    @JvmField
    var currentIndex = 0

    @JvmField
    var currentChannelName = ""

    var selectedCategory = 0

    fun setChannels(name: String, channels: List<ChannelData>) {
        mutableCurrentChannels.value = Pair(name, channels)
    }

    fun channelAt(index: Int): ChannelData = currentChannels.value.second[index]

    /**
     * The channel at index with its guide, when the guide last loaded is this channel's.
     */
    fun channelDtoAt(index: Int): ChannelDTO =
        channelAt(index).toChannelDTO().apply { epg = this@ChannelViewModel.epg.value.takeIf { it.id == id } }

    fun findChannel(name: String): ChannelData = currentChannels.value.second.first { it.name == name }

    fun nextChannel() {
        val size = currentChannels.value.second.size
        if (size > 0) currentIndex = (currentIndex + 1) % size
    }

    fun previousChannel() {
        val size = currentChannels.value.second.size
        if (size > 0) currentIndex = (currentIndex - 1 + size) % size
    }

    /**
     * Loads the guide's programs between start and end (epoch seconds) into epg, under the channel's id.
     */
    suspend fun fetchPrograms(id: Int, guide: String, token: String, start: String, end: String) = coroutineScope {
        epgLoadCoroutine(this@ChannelViewModel, id, guide, token, start, end)
    }

    /**
     * Signs in again with the refresh token and loads the account; a failure becomes a message.
     */
    suspend fun renewToken(refreshToken: String) {
        val request = TokenRequest(getApplication(), preferences)
        val result = request.execute(refreshToken)
        val token = result.data?.token
        if (token == null) {
            sharedFlow.emit(result.message.orEmpty())
        } else {
            accountFlow.value = request.account(token).data
        }
    }
}
