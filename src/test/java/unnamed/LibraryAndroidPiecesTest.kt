/*
 * Checks small Android helpers under Robolectric. A size animation listener widens or heightens a
 * view from the animator's fraction. Binder and callback holders return what they wrap, and an LRU
 * cache counts entries by their size.
 */
package unnamed

import android.animation.ValueAnimator
import android.os.Binder
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryAndroidPiecesTest {
    @Test
    fun sizeAnimationGrowsOnlyTheSidesGiven() {
        val view = View(RuntimeEnvironment.getApplication())
        view.layoutParams = ViewGroup.LayoutParams(200, 100)
        // A null interpolator makes ValueAnimator linear, so half the duration is a fraction of
        // 0.5.
        val animator = ValueAnimator.ofFloat(0f, 1f).apply { interpolator = null }
        // Width grows by 100 from 200, so at 0.5 it is 200 + 50 = 250, while the null height
        // change leaves 100.
        animator.addUpdateListener(SizeAnimationListener(100, null, view, 200, 100))
        animator.currentPlayTime = animator.duration / 2
        assertEquals(250, view.layoutParams.width)
        assertEquals(100, view.layoutParams.height)
    }

    @Test
    fun parcelAndResultHolders() {
        val binder = Binder()
        assertSame(binder, RemoteServiceProxy(binder).asBinder())
        val target = object : ResultTarget {}
        assertSame(target, ResultCallbackAdapter(target).target)
    }

    // android.util.LruCache needs Android's LinkedHashMap, hence Robolectric.
    @Test
    fun countingLruCacheEvictsByEntrySize() {
        // Capacity 10 with entries of size 4: a and b fill 8, c would make 12, so a is evicted and
        // the size returns to 8.
        val cache = CountingLruCache(EntryCache(), 10)
        cache.put("a", EntryCache.Entry(4))
        cache.put("b", EntryCache.Entry(4))
        cache.put("c", EntryCache.Entry(4))
        assertNull(cache.get("a"))
        assertEquals(8, cache.size())
    }
}
