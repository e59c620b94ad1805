/*
 * Gathers a flow of category resources into lists owned by the caller. An error resource only
 * raises the shared flag. Any other resource passes each category and its channels to the view
 * model, which skips entries already present.
 */
package app.channels

import br.cdn.tv.br.stbnative.data.model.CategoriesResponse
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData
import br.cdn.tv.br.stbnative.utils.Resource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class CategoriesCollector (private val changed: Ref.BooleanRef, private val viewModel: ChannelsViewModel, private val categories: ArrayList<Categories>, private val channels :ArrayList<ChannelData>) : FlowCollector<Resource<List<CategoriesResponse>>> {
    override suspend fun emit(value: Resource<List<CategoriesResponse>>) {
        // A non-error resource whose data is null adds nothing.
        when (value) {
            is Resource.Error -> changed.element = true
            else -> value.data?.forEach {
                viewModel.addCategory(it, categories)
                viewModel.addChannels(it.channels, channels)
            }
        }
    }
}
