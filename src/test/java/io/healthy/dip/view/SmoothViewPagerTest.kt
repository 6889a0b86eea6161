/*
 * Checks two things SmoothViewPager adds to ViewPager. A smooth page change scrolls over 1000 ms,
 * and getMaxPageHeight returns the tallest page. The three pages have minimum heights of 100, 300
 * and 200, so the expected maximum is 300.
 */
package io.healthy.dip.view

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Scroller
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmoothViewPagerTest {
    @Test
    fun pageScrollTakesOneSecondAndTheTallestPageIsKept() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = SmoothViewPager(activity, Robolectric.buildAttributeSet().build())
        val heights = listOf(100, 300, 200)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = heights.size
            override fun isViewFromObject(view: View, item: Any) = view === item
            // Each page is added to the container and returned as its own key, which is what
            // isViewFromObject compares by identity.
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                    View(activity).apply { minimumHeight = heights[position]; container.addView(this) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        activity.setContentView(pager)
        // Draining the looper lets layout run, so the pages exist and are measured before the
        // scroll starts.
        shadowOf(Looper.getMainLooper()).idle()

        pager.setCurrentItem(1, true)

        // The pager's scroller is held in ViewPager's private mScroller field, so reflection reads
        // it to get the duration of the scroll just started.
        val scroller = ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.get(pager) as Scroller
        assertEquals(1000, scroller.duration)
        assertEquals(300, pager.getMaxPageHeight())
    }
}
