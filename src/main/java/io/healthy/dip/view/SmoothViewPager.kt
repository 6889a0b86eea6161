/*
 * A ViewPager whose page changes animate over a fixed time and which records the tallest natural
 * height any page has measured to. The scroller is swapped in once at construction; onMeasure
 * updates the recorded height, read through getMaxPageHeight.
 */
package io.healthy.dip.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import unnamed.AppLog

class SmoothViewPager(
    context: Context,
    attrs: AttributeSet
) : ViewPager(context, attrs) {

    private var maxPageHeight = 0

    init {
        try {
            // ViewPager keeps its scroller in a private field, so it is replaced by reflection; if
            // that fails the error is logged and the stock scroller stays.
            val mScroller = ViewPager::class.java.getDeclaredField("mScroller")
            mScroller.isAccessible = true
            val scroller = FixedDurationScroller(context)
            mScroller[this] = scroller
        } catch (e: Exception) {
            AppLog.error("Failed to initialize smoothViewPage, message: ${e.message}")
        }
    }

    private inner class FixedDurationScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Ignores the requested duration, so every scroll takes 1000 ms.
            super.startScroll(startX, startY, dx, dy, 1000)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Unspecified height gives each page its natural height; the maximum only grows and
            // does not resize the pager, since super gets the original spec.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > maxPageHeight) maxPageHeight = h
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun getMaxPageHeight(): Int {
        return maxPageHeight
    }
}
