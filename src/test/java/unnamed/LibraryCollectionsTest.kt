/*
 * Checks SmallArraySet as a set that accepts null, grows, shrinks when emptied and pools small
 * arrays for reuse. It also checks two empty collection singletons. One is an immutable multimap
 * that rejects writes and comes back as the same instance after serialization. The other is an
 * empty iterator and iterable.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryCollectionsTest {
    @Test
    fun smallArraySetWorksAsSetGrowsShrinksAndReusesArrays() {
        // b, null and twenty e-values give 22 elements, and adding b a second time returns false.
        val set = SmallArraySet<String?>()
        assertTrue(set.add("b"))
        assertTrue(set.add(null))
        assertFalse(set.add("b"))
        (1..20).forEach { set.add("e$it") }
        assertEquals(22, set.size)
        assertTrue(set.contains(null) && set.contains("e7") && !set.contains("x"))
        // Compared with a standard set, so equals must follow the Set contract.
        assertEquals(setOf("b", null) + (1..20).map { "e$it" }, set)

        val it = set.iterator()
        // Removing through the iterator must keep the set consistent and shrink its backing
        // arrays.
        while (it.hasNext()) if (it.next()?.startsWith("e") == true) it.remove()
        assertEquals(setOf("b", null), set)
        assertTrue(set.mHashes.size < 20) // shrank on removal
        // A Set hashCode is the sum of element hashes with null counting zero, so it must match
        // the standard set's.
        assertEquals(setOf("b", null).hashCode(), set.hashCode())

        // Emptying a set of capacity 4 caches its arrays; the next set of capacity 4 takes them.
        val small = SmallArraySet<String>(4)
        small.add("x")
        val array = small.mArray
        small.remove("x")
        // The new set of the same capacity takes the cached array instead of allocating its own.
        assertSame(array, SmallArraySet<String>(4).mArray)
    }

    @Test
    fun emptyMapAndIteratorsHoldNothing() {
        val map = EmptyImmutableListMultimap.EMPTY
        assertTrue(map.isEmpty() && map.get("k").isEmpty())
        assertEquals(runCatching { map.put("k", "v") }.exceptionOrNull()?.javaClass, UnsupportedOperationException::class.java)
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(map) }.toByteArray()
        // Deserialization must hand back the same singleton.
        assertSame(map, ObjectInputStream(ByteArrayInputStream(bytes)).readObject())

        assertFalse(EmptyIterators.EMPTY_ITERATOR.hasNext())
        assertFalse(EmptyIterators.EMPTY_ITERABLE.iterator().hasNext())
        // next on an empty iterator throws NoSuchElementException, as the Iterator contract
        // requires.
        assertTrue(runCatching { EmptyIterators.EMPTY_ITERATOR.next() }.exceptionOrNull() is NoSuchElementException)
    }
}
