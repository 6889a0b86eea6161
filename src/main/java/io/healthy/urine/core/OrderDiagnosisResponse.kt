/*
 * A diagnosis record decoded from the server. Only status is required, and timestamp copies
 * createdAt at construction without ever being encoded.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The doctor's diagnosis of an order, as the result history stores it.
 */
@Serializable
data class OrderDiagnosisResponse(
    @JvmField val status: Status,
    val stage: Stage? = null,
    val createdAt: Long? = null,
    val pharmacy: Pharmacy? = null,
    val delivery: Delivery? = null,
    val tags: List<String>? = null,
) {
    /** When the diagnosis was made: its creation time. */
    @Transient @JvmField val timestamp: Long? = createdAt

    /**
     * Decoded by the exact constant name through the default enum serializer; an unknown name
     * fails decoding.
     */
    enum class Status { PENDING, HAS_DIAGNOSIS }

    enum class Stage { PENDING, PRESCRIBED, DELIVERED }

    /**
     * Every field is nullable but has no default, so each key must be present, though it may hold
     * null.
     */
    @Serializable
    data class Pharmacy(
        val id: String?,
        val name: String?,
        val street: String?,
        val city: String?,
        val zip: String?,
        val phone: String?,
        val latLong: List<Double?>,
    )

    @Serializable
    data class Delivery(
        val id: String?,
        val name: String?,
        val street: String?,
        val city: String?,
        val zip: String?,
    )
}
