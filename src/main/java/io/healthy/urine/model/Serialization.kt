/*
 * Shared serialization setup: the app's json instance, an enum serializer that matches names
 * without regard to case, and updateKeys for renaming keys in a JSON object.
 */
package io.healthy.urine.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The app's one Json: keys the classes don't know are skipped, defaults are not written.
 */
val json = Json { ignoreUnknownKeys = true }

/**
 * Writes an enum by its constant name and reads it back ignoring case, since the server sends
 * lower-case names.
 */
open class EnumSerializer<T : Enum<T>>(private val values: Array<T>) : KSerializer<T> {
    /**
     * Uses the first constant's Java class name, so values must not be empty, or first throws
     * NoSuchElementException.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(values.first().javaClass.name, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.name)

    override fun deserialize(decoder: Decoder): T {
        val name = decoder.decodeString()
        // Example: "pending" matches PENDING; a name that matches no constant throws a
        // SerializationException naming the descriptor.
        return values.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: throw SerializationException("Unknown ${descriptor.serialName} value: $name")
    }
}

/**
 * Renames the old keys of a JSON object to their new names; a new key already present wins.
 */
fun updateKeys(element: JsonElement, oldKeysToNewKeys: List<Pair<String, String>>): JsonElement {
    // Arrays, primitives and JSON null pass through unchanged.
    if (element !is JsonObject) return element
    val renamed = element.toMutableMap()
    // Pairs apply in list order. Example: {"a":1,"b":2} with the pair a to b gives {"b":2}; the
    // old key is removed even when its value is not kept.
    oldKeysToNewKeys.forEach { (old, new) ->
        renamed.remove(old)?.let { value -> if (new !in renamed) renamed[new] = value }
    }
    // Builds a new object; the input element is left as it was.
    return JsonObject(renamed)
}
