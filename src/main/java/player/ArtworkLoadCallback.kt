package player

import android.graphics.drawable.Drawable
import coil.target.Target

/**
 * Shows a loaded poster as the player's artwork (audio-only channels, kind 2).
 */
class ArtworkLoadCallback(private val fragment: PlayerFragment, val kind: Int) : Target {
    override fun onSuccess(result: Drawable) {
        fragment.exoView.defaultArtwork = result
    }
}
