/*
 * Holds a decoded verification-code reply; pinCode is optional and becomes null when missing.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class SendVerificationCodeResponse(
    val pinCode: String? = null
)
