/*
 * Reads one attribute, the background, from a style resource and sets it on a view.
 */
package unnamed

import android.view.View
import androidx.annotation.StyleRes

object ViewStyler {
    /**
     * Gives the view the background that the style sets.
     */
    @JvmStatic
    fun applyStyle(view: View, @StyleRes style: Int) {
        // Index 0 below is android.R.attr.background, the only attribute asked for. getDrawable
        // gives null when the style sets no background, and that clears the view's background.
        val values = view.context.obtainStyledAttributes(style, intArrayOf(android.R.attr.background))
        try {
            view.background = values.getDrawable(0)
        } finally {
            // Recycling in finally gives the TypedArray back even if setting the background
            // throws.
            values.recycle()
        }
    }
}
