package io.healthy.urine.core

import kotlinx.serialization.Serializable

/**
 * The nonce a right code earns; it is exchanged for a session token or a new patient.
 */
@Serializable
data class PinCodeValidationResponse(
    val sessionNonce: String,
)
