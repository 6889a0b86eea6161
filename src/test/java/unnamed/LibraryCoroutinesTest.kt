/*
 * Checks coroutine-context helpers. One element is keyed by its companion and found again inside
 * runBlocking. A getter looks an element up by key in a keyed context, and markers stand for the
 * active state.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryCoroutinesTest {
    /**
     * The companion object serves as the key, so coroutineContext[Tag] finds the element.
     */
    private class Tag(val name: String) : ContextElement(Key) {
        companion object Key : CoroutineContext.Key<Tag>
    }

    @Test
    fun contextElementIsFoundByItsKeyInACoroutine() {
        val tag = Tag("exam")
        assertSame(tag, runBlocking(tag) { coroutineContext[Tag] })
        // Removing its own key from a single element leaves the empty context.
        assertSame(EmptyCoroutineContext, tag.minusKey(Tag))
        // fold visits only the element itself, giving one name.
        assertEquals(listOf("exam"), tag.fold(emptyList<String>()) { acc, e -> acc + (e as Tag).name })
    }

    @Test
    fun keyGetterLooksUpTheElementOfItsKey() {
        val key = ContextKey()
        val context = KeyedContext(mapOf(key to "element"))
        assertEquals("element", ContextKeyGetter(key).invoke(context))
        // A key the context does not hold gives null.
        assertNull(ContextKeyGetter(ContextKey()).invoke(context))
    }

    @Test
    fun activeStateMarkers() {
        assertEquals("Active", ActiveState.INSTANCE.toString())
        assertTrue(ActiveState.INSTANCE is CompletionState)
        val marker = AlwaysActiveMarker()
        assertTrue(marker.isActive)
        assertSame(marker, marker.instance)
        // toString is the class name, an at sign and the identity hash in hex.
        assertEquals("AlwaysActiveMarker@" + Integer.toHexString(System.identityHashCode(marker)), marker.toString())
    }
}
