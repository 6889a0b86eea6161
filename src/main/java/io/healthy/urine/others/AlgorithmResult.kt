/*
 * Serializable result pairing a required AlgorithmOutput with an optional boundary, defaulting to
 * null.
 */
package io.healthy.urine.others

import kotlinx.serialization.Serializable

@Serializable
data class AlgorithmResult(
	val boundary: AlgorithmBoundary? = null,
	val output: AlgorithmOutput
)
