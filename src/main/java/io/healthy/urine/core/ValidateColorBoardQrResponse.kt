package io.healthy.urine.core

import kotlinx.serialization.Serializable

/**
 * Whether the scanned colour board is one the server knows as valid.
 */
@Serializable
data class ValidateColorBoardQrResponse(
    val valid: Boolean,
)
