package br.cdn.tv.br.stbnative.presentation.profile.restrictAccess

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.channel.list.ChannelAdapter
import app.channel.list.ChannelViewHolder

/**
 * Marks a focused row of the side menu (category kind 2, channel kind 3); a focused channel row is
 * also reported to the channel adapter's focus listener.
 */
class FocusListener(private val kind: Int, private val adapter: RecyclerView.Adapter<*>, private val holder: ChannelViewHolder) :
    View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        view.isSelected = hasFocus
        if (hasFocus && kind == 3) {
            (adapter as ChannelAdapter).onItemFocused?.onItemFocused(holder.bindingAdapterPosition)
        }
    }
}
