/*
 * Runs the VOD catalogue screen. onViewCreated looks up the category panel, the error panel, the
 * countdown label and the child ListFragment, then starts loadVod on the IO dispatcher with a
 * VodService and the hosting VodActivity. startCountdown posts its steps to a main-looper handler,
 * so the countdown label is driven on the UI thread. categories and timeLeft are public state that
 * the load and countdown steps read and change.
 */
package app.channels

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import androidx.lifecycle.lifecycleScope
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.data.repository.VodService
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import br.cdn.tv.br.stbnative.utils.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The VOD catalogue: the category list (vodFrag) or, after a failed load, the error panel
 * (errorFrag) with a countdown to the next try.
 */
class VodFragment : Fragment(R.layout.fragment_vod) {
    lateinit var vodFrag: View
    lateinit var errorFrag: View
    lateinit var listFragment: ListFragment
    lateinit var timeoutTextView: TextView
    var categories: List<Categories> = emptyList()
    var timeLeft = 0
    /**
     * Bound to the main looper, so runnables posted from any thread run on the UI thread, one
     * after another in posting order.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        vodFrag = view.findViewById(R.id.vodFrag)
        errorFrag = view.findViewById(R.id.errorFrag)
        timeoutTextView = view.findViewById(R.id.timeoutTextView)
        // The layout must hold a ListFragment under R.id.vodFrag; otherwise the cast throws
        // ClassCastException.
        listFragment = childFragmentManager.findFragmentById(R.id.vodFrag) as ListFragment
        val context = requireContext()
        val prefs = context.getSharedPreferences("Storage", Context.MODE_PRIVATE)
        val service = VodService(Config(context, prefs), prefs, context)
        // Read here on the main thread, so the coroutine keeps this reference instead of reading
        // activity later; a host that is not a VodActivity throws ClassCastException.
        val activity = activity as VodActivity
        // lifecycleScope cancels the load when the fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { loadVod(service, activity, this@VodFragment) }
    }

    /** Shows timeLeft on the label (fading it in the first time) and counts one second down. */
    fun startCountdown() {
        handler.post(TimeoutRunnable(this, 0))
        if (timeoutTextView.visibility != View.VISIBLE) {
            // Posted after the label step, so the fade starts once the label already shows the
            // current value.
            handler.post { timeoutTextView.animate().alpha(1f).setListener(AnimatorFadeListener(timeoutTextView)) }
        }
        // Runs 1000 ms after the two steps above, giving one visible second per count.
        handler.postDelayed(TimeoutRunnable(this, 1), 1000)
    }
}
