/*
 * Checks SequenceOperators against Kotlin sequence semantics: filter, map, take, flatMap, plus,
 * mapNotNull and conversion to list or iterable. They are composed over an infinite sequence, so
 * only lazy evaluation lets them end.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class LibrarySequencesTest {
    @Test
    fun operatorsComposeLazily() {
        val numbers = generateSequence(1) { it + 1 } // infinite: only take ends it
        val evens = SequenceOperators.filter(numbers) { it % 2 == 0 }
        // Evens 2, 4 and 6 are taken, then squared to 4, 16 and 36.
        val squares = SequenceOperators.map(SequenceOperators.take(evens, 3)) { it * it }
        assertEquals(listOf(4, 16, 36), SequenceOperators.toList(squares))

        // Each element expands to itself and its negation in order, and plus appends 9 after them.
        val pairs = SequenceOperators.flatMap(sequenceOf(1, 2)) { sequenceOf(it, -it) }
        val withTail = SequenceOperators.plus(pairs, 9)
        assertEquals(listOf(1, -1, 2, -2, 9), SequenceOperators.asIterable(withTail).toList())
        // Nested takes stop at the smaller count.
        assertEquals(listOf(1, 2), SequenceOperators.toList(SequenceOperators.take(SequenceOperators.take(numbers, 5), 2)))
    }

    @Test
    fun takeZeroIsEmptyAndMapNotNullDropsNulls() {
        // take with zero yields nothing.
        assertEquals(emptyList<Int>(), SequenceOperators.toList(SequenceOperators.take(sequenceOf(1, 2), 0)))
        val parsed = SequenceOperators.mapNotNull(sequenceOf("1", "x", "3")) { it.toIntOrNull() }
        assertEquals(listOf(1, 3), SequenceOperators.toList(parsed))
    }
}
