/*
 * A NestedScrollView that reports zero top fading-edge strength and leaves the bottom edge to the
 * base class.
 */
package io.healthy.dip.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class FadingEdgeScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    // only the bottom edge fades
    override fun getTopFadingEdgeStrength() = 0f
}
