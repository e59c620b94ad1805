package imageloading

import android.content.Context
import coil.Coil
import coil.ImageLoader

object ImageLoaders {
    /**
     * The app's shared image loader.
     */
    fun get(context: Context): ImageLoader = Coil.imageLoader(context)
}
