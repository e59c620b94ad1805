package app.channel.list

import androidx.recyclerview.widget.RecyclerView

/**
 * Redraws an adapter's rows (category kind 22, channel kind 23) when posted on its handler.
 */
class RedrawAction(private val adapter: RecyclerView.Adapter<*>, val kind: Int) : Runnable {
    override fun run() {
        adapter.notifyDataSetChanged()
    }
}
