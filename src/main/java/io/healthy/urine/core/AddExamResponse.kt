package io.healthy.urine.core

import kotlinx.serialization.Serializable

/**
 * The id the server gave the new exam; uploads and results use it.
 */
@Serializable
data class AddExamResponse(
    val examId: String,
)
