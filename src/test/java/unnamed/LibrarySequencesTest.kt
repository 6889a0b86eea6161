package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class LibrarySequencesTest {
    @Test
    fun operatorsComposeLazily() {
        val numbers = generateSequence(1) { it + 1 } // infinite: only take ends it
        val evens = SequenceOperatorsKt.filter(numbers) { it % 2 == 0 }
        val squares = SequenceOperatorsKt.map(SequenceOperatorsKt.take(evens, 3)) { it * it }
        assertEquals(listOf(4, 16, 36), SequenceOperatorsKt.toList(squares))

        val pairs = SequenceOperatorsKt.flatMap(sequenceOf(1, 2)) { sequenceOf(it, -it) }
        val withTail = SequenceOperatorsKt.plus(pairs, 9)
        assertEquals(listOf(1, -1, 2, -2, 9), SequenceOperatorsKt.asIterable(withTail).toList())
        assertEquals(listOf(1, 2), SequenceOperatorsKt.toList(SequenceOperatorsKt.take(SequenceOperatorsKt.take(numbers, 5), 2)))
    }

    @Test
    fun takeZeroIsEmptyAndMapNotNullDropsNulls() {
        assertEquals(emptyList<Int>(), SequenceOperatorsKt.toList(SequenceOperatorsKt.take(sequenceOf(1, 2), 0)))
        val parsed = SequenceOperatorsKt.mapNotNull(sequenceOf("1", "x", "3")) { it.toIntOrNull() }
        assertEquals(listOf(1, 3), SequenceOperatorsKt.toList(parsed))
    }
}
