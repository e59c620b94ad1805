package br.cdn.tv.br.stbnative.utils

import android.content.Context
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target

/**
 * Loads the image at url and hands the drawable to target.
 */
fun loadDrawableFromUrl(context: Context, url: String, target: Target) {
    Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(url).target(target).build())
}
