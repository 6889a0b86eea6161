/*
 * Adapts an optional callback to an Animator listener and runs it only when the animation ends;
 * start, repeat and cancel do nothing.
 */
package io.healthy.dip.questionnaire

import android.animation.Animator

class AnimationEndListener(val onEnd: (() -> Unit)?) : Animator.AnimatorListener {
    override fun onAnimationEnd(animation: Animator) {
        onEnd?.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
