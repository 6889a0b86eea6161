/*
 * Resizes a view on each animation frame to its start size plus delta times the animator's Float
 * progress, changing only the dimensions whose delta is not null.
 */
package unnamed

import android.animation.ValueAnimator
import android.view.View

class SizeAnimationListener(
    private val widthDelta: Int?,
    private val heightDelta: Int?,
    private val targetView: View,
    private val startWidth: Int,
    private val startHeight: Int,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = (animation.animatedValue as Float)

        // Example: startWidth 100, widthDelta 50 and progress 0.5 give 100 + 25 = 125; toInt
        // truncates toward zero.
        widthDelta
            ?.let { targetView.layoutParams.width = startWidth + (it * progress).toInt() }
        heightDelta
            ?.let { targetView.layoutParams.height = startHeight + (it * progress).toInt() }

        // Setting the same params back makes the view request a new layout, which editing the
        // fields alone does not.
        targetView.layoutParams = targetView.layoutParams
    }
}
