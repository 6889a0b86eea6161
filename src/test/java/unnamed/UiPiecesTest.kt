/*
 * Robolectric tests of four UI helpers on a context wrapped in AppTheme: the bottom-app-bar
 * listener through one animator's start and end, a button row adapter rebinding one holder,
 * calendar styles against theme colours, and an empty Lottie layer measured and drawn onto a
 * bitmap.
 */
package unnamed

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.bottomappbar.BottomAppBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UiPiecesTest {
    /**
     * Wrapping the application in AppTheme makes the theme attribute lookups below resolve against
     * that theme.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), io.healthy.dip.R.style.AppTheme)

    @Test
    fun bottomAppBarModeAnimationIsCounted() {
        val listener = BottomAppBarAnimatorListener(BottomAppBar(context))
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addListener(listener)
        animator.start()
        // Starting the animator calls the listener's start callback at once, so one animation is
        // counted and this animator is held.
        assertEquals(1, listener.animatingModeChangeCounter)
        assertSame(animator, listener.modeAnimator)
        // Ending it must bring the count back to zero and drop the animator.
        animator.end()
        assertEquals(0, listener.animatingModeChangeCounter)
        assertNull(listener.modeAnimator)
    }

    @Test
    fun aRecycledButtonRowShowsItsOwnSelection() {
        val adapter = SelectableRowAdapter(true, 1, 1, SelectStyle.BUTTONS, ValueProvider { })
        val option = SelectableItem("Yes", "yes", false, false, null, null)
        adapter.submitList(listOf(option.copy(true), SelectableItem("No", "no", false, false, null, null)))
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        // Binding one holder to row 0 and then row 1 mimics recycling: the check passes only if
        // row 1's bind sets the colour itself rather than keeping row 0's.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        val button = holder.itemView.findViewById<TextView>(io.healthy.dip.R.id.selectableButtonRow)
        assertEquals(ContextCompat.getColor(context, io.healthy.dip.R.color.button_material_dark), button.currentTextColor)
    }

    @Test
    fun calendarDayStylesAreReadFromTheTheme() {
        val styles = CalendarStyles(context)
        // With resolveRefs true, resolveAttribute leaves the final colour value in data.
        val primary = TypedValue().also { context.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, it, true) }.data
        assertEquals(Color.TRANSPARENT, styles.day.backgroundColor.defaultColor)
        assertEquals(primary, styles.selectedDay.backgroundColor.defaultColor)
        assertEquals(0, styles.selectedDay.strokeWidth)
        assertTrue(styles.todayDay.strokeWidth > 0)
        val rangeFill = ContextCompat.getColorStateList(context, com.google.android.material.R.color.mtrl_calendar_selected_range)!!
        assertEquals(rangeFill.defaultColor, styles.rangeFill.color)
    }

    @Test
    fun emptyLottieLayerDrawsNothingAndHasNoBounds() {
        val layer = DrawableLayer(LottieDrawable(), null)
        val bounds = RectF(1f, 2f, 3f, 4f)
        // Bounds start non-zero so that computeBounds visibly resets them to an empty rect.
        layer.computeBounds(bounds, Matrix(), false)
        assertEquals(RectF(0f, 0f, 0f, 0f), bounds)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        layer.drawContent(Canvas(bitmap), Matrix(), 255)
        // All 16 pixels, with x = i % 4 and y = i / 4 (i = 5 is pixel 1,1), must stay transparent
        // 0.
        assertTrue((0 until 16).all { bitmap.getPixel(it % 4, it / 4) == 0 })
    }
}
