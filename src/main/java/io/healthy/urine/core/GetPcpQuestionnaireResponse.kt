/*
 * Serializable wrapper nesting one QuestionnaireResponse under a pcp key.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class GetPcpQuestionnaireResponse(
    val pcp: QuestionnaireResponse,
)
