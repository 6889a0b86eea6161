/*
 * Serializable response carrying the confirmation status as an unconstrained string.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class GetPcpConfirmationStatusResponse(
    val status: String,
)
