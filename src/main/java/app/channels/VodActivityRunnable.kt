package app.channels

import android.view.View
import br.cdn.tv.br.stbnative.presentation.VodActivity

/**
 * A change to the VodActivity, run on its UI thread. Kind 2 hides the loading indicator once a load
 * has ended.
 */
class VodActivityRunnable(private val activity: VodActivity, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) {
            activity.progressBar.visibility = View.GONE
        }
    }
}
