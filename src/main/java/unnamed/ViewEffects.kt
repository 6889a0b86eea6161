/*
 * Two visual cues for an input error: one animates the layout changes that follow it, the other
 * shakes the view once the error is shown.
 */
package unnamed

import android.animation.ObjectAnimator
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup

object ViewEffects {
    /**
     * Animates the changes made next (error colours, the message appearing) inside the view.
     */
    @JvmStatic
    fun beforeErrorShown(view: View) {
        (view as? ViewGroup)?.let { TransitionManager.beginDelayedTransition(it) }
    }

    /**
     * A short sideways shake.
     */
    @JvmStatic
    fun afterErrorShown(view: View) {
        // Pixel offsets that swing smaller each time and end at 0, so the view comes to rest where
        // it started.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 16f, -16f, 8f, -8f, 0f)
                .setDuration(300)
                .start()
    }
}
