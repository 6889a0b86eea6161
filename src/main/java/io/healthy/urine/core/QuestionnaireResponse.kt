package io.healthy.urine.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * One questionnaire as the server sends it; the questions stay raw JSON for the questionnaire
 * engine to read.
 */
@Serializable
data class QuestionnaireResponse(
    val id: String,
    val version: Int,
    val questions: JsonArray,
)
