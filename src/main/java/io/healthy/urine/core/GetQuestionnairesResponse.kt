/*
 * Serializable response holding two questionnaires, eligibility and symptoms, as separate fields.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class GetQuestionnairesResponse(
    val eligibility: QuestionnaireResponse,
    val symptoms: QuestionnaireResponse,
)
