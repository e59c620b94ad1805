package tasks

import android.os.Handler
import android.widget.ArrayAdapter
import androidx.fragment.app.ListFragment
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories

/**
 * Fills the list fragment with the categories' names, through the handler's thread. mode is the
 * list's choice mode (ListView.CHOICE_MODE_*).
 */
class ListFragmentTask(
    private val data: List<*>, private val listFragment: ListFragment, private val mode: Int,
    private val handler: Handler
) : Runnable {
    override fun run() {
        val names = data.map { (it as Categories).name }
        handler.post {
            listFragment.listAdapter = ArrayAdapter(listFragment.requireContext(), android.R.layout.simple_list_item_1, names)
            listFragment.listView.choiceMode = mode
        }
    }
}
