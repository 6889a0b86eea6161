/*
 * Checks serialization building blocks. A list serializer is built on CollectionSerializer by
 * supplying size, iteration and a builder, then round-tripped through Json. A TaggedDecoder
 * subclass reads a nested class from a flat map. ConditionParser turns one entry of a conditions
 * JSON object into a named ConditionGroup.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class LibrarySerializationTest {
    // A list serializer on the collection base, as a library user would write one.
    private class IntListSerializer(element: KSerializer<Int>) :
        CollectionSerializer<Int, List<Int>, ArrayList<Int>>(element, null) {
        /**
         * Reuses the standard list descriptor, so Json encodes and decodes it as an array.
         */
        override val descriptor: SerialDescriptor = ListSerializer(element).descriptor
        override fun collectionSize(collection: List<Int>) = collection.size
        override fun collectionIterator(collection: List<Int>) = collection.iterator()
        override fun builder() = ArrayList<Int>()
        override fun toResult(builder: ArrayList<Int>) = builder
        /**
         * Elements are inserted at the decoder's index, which in order is always the end of the
         * list.
         */
        override fun insert(builder: ArrayList<Int>, index: Int, element: Int) = builder.add(index, element)
    }

    @Serializable
    data class Kit(val count: Int)

    @Serializable
    data class Box(val name: String, val kit: Kit)

    // Reads values from a flat map keyed by tag, in declaration order.
    private class MapDecoder(private val values: Map<String, Any>) : TaggedDecoder() {
        /**
         * getValue throws for a missing tag, so every property needs an entry.
         */
        override fun decodeTaggedValue(tag: String): Any = values.getValue(tag)
        /**
         * Sequential decoding reads elements by index in declaration order, so decodeElementIndex
         * can simply report done.
         */
        override fun decodeSequentially() = true
        override fun decodeElementIndex(descriptor: SerialDescriptor) = CompositeDecoder.DECODE_DONE
    }

    @Test
    fun collectionSerializerWritesAndReadsThroughJson() {
        val serializer = IntListSerializer(Int.serializer())
        assertEquals("[3,1,2]", Json.encodeToString(serializer, listOf(3, 1, 2)))
        assertEquals(listOf(5, 6), Json.decodeFromString(serializer, "[5,6]"))
    }

    @Test
    fun taggedDecoderTagsNestedElementsWithTheirOwnName() {
        // The nested Kit's field is tagged count, not a path under kit, so the flat map needs only
        // that name.
        val box = Box.serializer().deserialize(MapDecoder(mapOf("name" to "dip", "count" to 3)))
        assertEquals(Box("dip", Kit(3)), box)
    }

    @Test
    fun conditionParserReadsOneEntry() {
        val json = JSONObject("""{"age":{"condition":{"paramName":"age","paramValue":30},"groupName":"adult","altGroupName":"minor"}}""")
        val expected = kotlin.Pair("age", ConditionGroup(ParamCondition("age", 30), "adult", "minor"))
        // The parser returns the entry key paired with its condition and both group names.
        assertEquals(expected, ConditionParser(json).invoke("age"))
    }
}
