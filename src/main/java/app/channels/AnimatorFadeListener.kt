/*
 * Makes the wrapped text view visible as soon as a listened animation starts, so a fade begins
 * from a shown view; other callbacks do nothing.
 */
package app.channels

import android.animation.Animator
import android.view.View
import android.widget.TextView

class AnimatorFadeListener (private val view : TextView) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        view.setVisibility(View.VISIBLE)
    }
}
