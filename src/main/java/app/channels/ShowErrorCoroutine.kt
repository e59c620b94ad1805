/*
 * Swaps the fragment to its error view, hiding the VOD view.
 */
package app.channels

import android.view.View

suspend fun showError(fragment: VodFragment) {
    fragment.errorFrag.setVisibility(View.VISIBLE)
    fragment.vodFrag.setVisibility(View.GONE)
}
