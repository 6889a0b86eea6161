/*
 * Serializable outcome of an algorithm run; boundaryError, lastSuccessfulBlock and hasQr may be
 * null.
 */
package io.healthy.urine.others

import kotlinx.serialization.Serializable

@Serializable
data class AlgorithmOutput(
    val success: Boolean,
    val boundaryError: String?,
    val lastSuccessfulBlock: String?,
    val validFrames: Int,
    val hasQr: Boolean?
)
