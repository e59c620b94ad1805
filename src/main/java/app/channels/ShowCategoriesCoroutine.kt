/*
 * Starts a background thread that fills the list fragment with the response data, handing it a
 * main-looper handler, then shows the VOD view, hides the error view and focuses the list.
 */
package app.channels

import android.os.Handler
import android.os.Looper
import android.view.View
import br.cdn.tv.br.stbnative.utils.ResourceSuccessError
import tasks.ListFragmentTask

suspend fun showCategories(
    fragment: VodFragment,
    response: ResourceSuccessError<*>
) {
    val listFragment = fragment.listFragment

    val data = response.data as List<*>
    Thread(ListFragmentTask(data, listFragment, 0, Handler(Looper.getMainLooper()))).start()

    fragment.vodFrag.setVisibility(View.VISIBLE)
    fragment.errorFrag.setVisibility(View.GONE)
    listFragment.view!!.requestFocus()
}
