package player

import android.util.Log
import android.view.View
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource

class PlayerListener(private val fragment: PlayerFragment) : Player.Listener {

    override fun onLoadingChanged(isLoading: Boolean) {
        // Não faz nada
    }

    /**
     * Walks the whole cause chain, so a 404 wrapped at any depth goes to onSourceNotFound. Other
     * errors show the exit dialog only while the fragment is not stopped. Exceptions raised here
     * are only printed.
     */
    override fun onPlayerError(error: PlaybackException) {
        try {
            var cause: Throwable? = error
            while (cause != null) {
                if (cause is HttpDataSource.InvalidResponseCodeException &&
                    cause.responseCode == 404
                ) {
                    fragment.onSourceNotFound(error)
                    return
                }
                cause = cause.cause
            }

            if (!fragment.isStopped) {
                fragment.hasError = true
                fragment.showExitDialog()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Progress bar
        if (playbackState == Player.STATE_BUFFERING) {
            fragment.progressBar.visibility = View.VISIBLE
        } else {
            fragment.progressBar.visibility = View.GONE
        }

        when {
            // The first ready event with showInfo false skips the channel info and enables it for
            // later ones.
            playWhenReady && playbackState == Player.STATE_READY -> {
                fragment.progressDialog?.dismiss()
                fragment.hasError = false

                fragment.exoView.hideController()
                if (fragment.showInfo) {
                    fragment.showChannelInfo(fragment.currentChannel, true)
                } else {
                    fragment.showInfo = true // Somente seguinte para mostrar as informações.
                }
                fragment.exoView.visibility = View.VISIBLE
                fragment.exoView.keepScreenOn = true
            }

            // Playing but not ready (buffering, idle or ended) lets the screen turn off.
            playWhenReady -> fragment.exoView.keepScreenOn = false
            else -> Log.i("PlayerFragment", "State Changed: playWhenReady=$playWhenReady, playbackState=$playbackState")
        }
    }
}
