package io.healthy.urine.core

import kotlinx.serialization.Serializable

/**
 * Whether the server accepts the answer, with its reason when it does not.
 */
@Serializable
data class RemoteFormValidationResponse(
    val valid: Boolean,
    val message: String? = null,
)
