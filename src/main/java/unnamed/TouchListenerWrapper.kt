/*
 * Swaps the touched inner view for the code view before forwarding. With no listener the touch
 * goes unconsumed and false is returned.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import io.healthy.dip.view.CodeInputView

/**
 * Hands touches on the inner field to the listener as touches on the code view itself.
 */
class TouchListenerWrapper(private val view: CodeInputView, private val listener: View.OnTouchListener?) :
        View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean = listener?.onTouch(view, event) ?: false
}
