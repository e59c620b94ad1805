/*
 * Waits delayMillis, then brings the app's own launch activity back to the front with CLEAR_TOP.
 * It does so only if the scope and fragment are still active, the fragment is at least STARTED and
 * PlayerFragment.now() is past fragment.lastKeyTime. A null token from appRelaunch becomes an
 * empty string.
 */
package player

import android.content.Intent
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class AppRelaunchCoroutine(private val delayMillis: Long, private val fragment: PlayerFragment, private val token: String) {

    suspend fun relaunch(coroutineScope: CoroutineScope) {
        delay(delayMillis)

        if (!coroutineScope.isActive) return
        if (!fragment.isActive) return
        if (!fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        // Returns when lastKeyTime is equal to or later than the current time.
        if (PlayerFragment.now().time <= fragment.lastKeyTime) return

        try {
            // If the token matches, the app relaunches. If it does not match, the exit dialog
            // appears only when economicFlag is set; otherwise nothing happens.
            if (token == fragment.token) {
                val intent = fragment.requireContext().packageManager.getLaunchIntentForPackage(fragment.requireContext().packageName)!!

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                fragment.startActivity(intent)
            } else if (fragment.economicFlag) {
                fragment.showExitDialog()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Schedules the relaunch check of PlayerSourceLoader for the token the stream was started with.
 */
suspend fun CoroutineScope.appRelaunch(delayMillis: Long, fragment: PlayerFragment, token: String?) =
    AppRelaunchCoroutine(delayMillis, fragment, token.orEmpty()).relaunch(this)
