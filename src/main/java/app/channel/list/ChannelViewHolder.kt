/*
 * Holds the title and logo views of one list row, taken once from its ListItemBinding, so both
 * adapters can fill them on each bind.
 */
package app.channel.list

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import databinding.ListItemBinding
import focus.ItemFocusListener

class ChannelViewHolder
(binding: ListItemBinding, onItemFocused: ItemFocusListener?) :
    RecyclerView.ViewHolder(binding.root) {
    val title: TextView
    val logo: ShapeableImageView

    init {
        title = binding.title
        logo = binding.logo
    }
}
