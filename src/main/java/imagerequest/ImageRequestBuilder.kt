package imagerequest

import android.content.Context
import androidx.lifecycle.Lifecycle
import coil.request.ImageRequest
import coil.size.Scale
import coil.size.SizeResolver
import coil.target.Target
import coil.transform.Transformation
import coil.transition.Transition

/**
 * The settings of one image request, built into a coil ImageRequest. The resolved lifecycle, size
 * and scale are left to coil while they are null or 0.
 */
class ImageRequestBuilder(private val context: Context) {
    var data: Any? = null
    var target: Target? = null
    var resolvedLifecycle: Lifecycle? = null
    var resolvedSize: SizeResolver? = null
    var resolvedScale: Int = 0
    var transition: Transition.Factory = Transition.Factory.NONE
    var transformations: List<Transformation> = emptyList()
    var placeholderRes: Int = 0
    var listener: ImageRequest.Listener? = null

    fun build(): ImageRequest = ImageRequest.Builder(context)
        .data(data)
        .target(target)
        .lifecycle(resolvedLifecycle)
        .apply { resolvedSize?.let { size(it) } }
        .apply { if (resolvedScale > 0) scale(Scale.values()[resolvedScale - 1]) }
        .transitionFactory(transition)
        .transformations(transformations)
        .placeholder(placeholderRes)
        .error(placeholderRes)
        .listener(listener)
        .build()
}
