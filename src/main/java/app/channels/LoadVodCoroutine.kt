/*
 * Loads every VOD category and drives the fragment's screen. On success it stores the data and
 * shows the list; on error it shows the error view and starts a countdown whose length doubles
 * from the second counted failure onward.
 */
package app.channels

import br.cdn.tv.br.stbnative.data.repository.VodService
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.utils.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadVod(
    service: VodService, activity: VodActivity, fragment: VodFragment
) {
    val response = service.all()

    when (response.status) {
        Status.SUCCESS -> {
            activity.runOnUiThread(VodActivityRunnable(activity, 2))

            // The !! throws if a success carries null data.
            fragment.categories = response.data!!

            withContext(Dispatchers.Main) {
                showCategories(fragment, response)
            }
            return
        }

        Status.ERROR -> {
            activity.runOnUiThread(VodActivityRunnable(activity, 2))
            withContext(Dispatchers.Main) {
                showError(fragment)
            }
            activity.errorCount++
            if (activity.errorCount > 1) {
                // For example, with a delay of 5, the first error waits 5, the second 10 and the
                // third 20.
                activity.retryDelay *= 2
            }
            fragment.timeLeft = activity.retryDelay
            fragment.startCountdown()
        }
    }
}
