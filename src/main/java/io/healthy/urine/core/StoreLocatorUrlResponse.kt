/*
 * Holds one required url; decoding fails when the field is missing, since it has no default.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class StoreLocatorUrlResponse(
    val url: String
)
