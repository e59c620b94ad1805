package imagecallback

import android.util.Log
import app.channel.list.ChannelViewHolder
import coil.request.ErrorResult
import coil.request.ImageRequest

/**
 * Logs a row's logo that failed to load (category kind 4, channel kind 5); the row keeps its
 * placeholder.
 */
class LogoLoadListener(private val holder: ChannelViewHolder, val kind: Int) : ImageRequest.Listener {
    override fun onError(request: ImageRequest, result: ErrorResult) {
        Log.w("LogoLoadListener", "Logo for \"${holder.title.text}\" (kind $kind) failed: ${request.data}")
    }
}
