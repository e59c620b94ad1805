/*
 * Keeps channels and categories as read-only state flows and refreshes them from a URL.
 * refreshChannels collects the repository flow through CategoriesCollector into fresh lists.
 * Storage and flows are replaced only when collection saw no error, yielded channels and differs
 * from what is currently shown. addCategory and addChannels convert response models and drop
 * entries that compare equal to ones already gathered.
 */
package app.channels

import androidx.lifecycle.ViewModel
import br.cdn.tv.br.stbnative.data.model.CategoriesResponse
import br.cdn.tv.br.stbnative.data.model.ChannelResponse
import br.cdn.tv.br.stbnative.data.repository.CategoryRepository
import br.cdn.tv.br.stbnative.data.repository.ChannelsRepository
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.ResourceProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ChannelsViewModel(
    private val channelRepository: ChannelsRepository,
    private val categoryRepository: CategoryRepository,
    resourceProvider: ResourceProvider
) : ViewModel() {

    private val mutableChannels = MutableStateFlow<List<ChannelData>>(emptyList())
    val channels = mutableChannels.asStateFlow()

    private val mutableCategories = MutableStateFlow<List<Categories>>(emptyList())
    val categories = mutableCategories.asStateFlow()

    private val mutableRefreshEvents = MutableSharedFlow<Unit>(replay = 1)
    val refreshEvents = mutableRefreshEvents.asSharedFlow()

    private suspend fun replaceData(
        categories: List<Categories>,
        channels: List<ChannelData>
    ) {
        // An empty channel list leaves both repositories and both flows untouched.
        if (channels.isNotEmpty()) {
            // Each table is cleared before saving, so old rows are not kept alongside the new
            // ones.
            categoryRepository.deleteAll()
            categoryRepository.saveAllCategories(categories)

            channelRepository.deleteAll()
            channelRepository.saveAllChannels(channels)

            // Flows are updated only after both repositories have been written.
            mutableChannels.emit(channels)
            mutableCategories.emit(categories)
        }
    }

    suspend fun refreshChannels(url: String): Boolean {
        // Snapshot taken before collecting, used for the change check below.
        val currentChannels = mutableChannels.value
        val categories = ArrayList<Categories>()
        val channels = ArrayList<ChannelData>()

        // Raised by the collector on any error emission; the lists gathered from other emissions
        // are then discarded by returning false.
        val hasError = Ref.BooleanRef()

        channelRepository.getAllChannelsAndCategories(url)
            .collect(CategoriesCollector(hasError, this, categories, channels))

        if (hasError.element || channels.isEmpty()) {
            return false
        } else {
            // List equality compares elements in order using ChannelData's equals; a fetch equal
            // to what is shown returns false without rewriting storage.
            if (currentChannels == channels) {
                return false
            } else {
                replaceData(categories, channels)
                return true
            }
        }
    }

    fun addCategory(it: CategoriesResponse, categories: ArrayList<Categories>) {
        // The rating is converted with toInt; contains relies on Categories' equals to spot a
        // repeat.
        val category = Categories(it.id, it.name, it.rating.toInt(), it.favicon)
        if (!categories.contains(category)) {
            categories.add(category)
        }
    }
    fun addChannels(channels: List<ChannelResponse>, newChannels: ArrayList<ChannelData>) {
            channels.forEach {
                // A missing logo or poster becomes an empty string; id and rating are converted to
                // Int.
                val channel = ChannelData(it.aonly, it.categories, it.guide, it.hls, it.dash, it.id.toInt(), it.logo
                    ?: "", it.name, it.number, it.poster ?: "", it.rating.toInt() )
                // This runs once per category, so a channel equal to one already added, for
                // example one listed under a second category, is kept only once.
                if (!newChannels.contains(channel)) {
                    newChannels.add(channel)
                }
            }
    }
}
