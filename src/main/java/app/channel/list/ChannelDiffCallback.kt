/*
 * Tells DiffUtil how the adapter's current channels differ from a new list. Rows count as the same
 * item when their ids match, and as unchanged when the ChannelData objects are equal.
 */
package app.channel.list

import androidx.recyclerview.widget.DiffUtil
import br.cdn.tv.br.stbnative.presentation.channel.data.ChannelData

class ChannelDiffCallback(private val oldAdapter: ChannelAdapter, private val newList: List<ChannelData>) :
    DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldAdapter.channels.size
    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean =
        oldAdapter.channels[oldPosition].id == newList[newPosition].id

    /**
     * DiffUtil asks this only for pairs that areItemsTheSame has already matched by id.
     */
    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean =
        oldAdapter.channels[oldPosition] == newList[newPosition]
}
