/*
 * Checks that FadingEdgeScrollView, with vertical fading edges turned on by attribute, fades only
 * at the bottom. A 2000-pixel child is laid out in a 500-pixel frame and scrolled to 700, which
 * leaves 700 pixels of content above and 800 below. Only the top strength must be zero.
 */
package io.healthy.dip.view

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FadingEdgeScrollViewTest {
    @Test
    fun onlyTheBottomEdgeFades() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.requiresFadingEdge, "vertical").build()
        val view = FadingEdgeScrollView(activity, attrs)
        view.addView(TextView(activity).apply { height = 2000 })
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 200, 500)
        view.scrollTo(0, 700)

        // The strength getters are protected in NestedScrollView, so reflection reaches them
        // through that class; invoke dispatches to the view's own override.
        fun strength(name: String) = NestedScrollView::class.java.getDeclaredMethod(name)
                .apply { isAccessible = true }.invoke(view) as Float
        assertTrue(view.isVerticalFadingEdgeEnabled)
        assertEquals(0f, strength("getTopFadingEdgeStrength"))
        assertTrue(strength("getBottomFadingEdgeStrength") > 0f)
    }
}
