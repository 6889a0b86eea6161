/*
 * Wraps the server's questionnaire calls for an order. The fetch calls save what the server
 * returns through per-kind repositories from of, and the send calls build their requests from what
 * those repositories hold. So a send needs a fetch first, or answersOf throws on the missing id. A
 * non-success response comes back as QuestionnaireResult.Error, or as the raw ServiceResponse for
 * sends.
 */
package io.healthy.dip.questionnaire

import io.healthy.dip.questionnaire.QuestionnaireRepository.Kind
import io.healthy.urine.core.NetworkService.ServiceResponse
import unnamed.GetQuestionnairesRequest
import unnamed.OrderStore
import unnamed.PcpQuestionnaireRequest
import unnamed.QuestionnaireAnswers
import unnamed.QuestionnaireResult
import unnamed.Server
import unnamed.SetPcpAnswersRequest
import unnamed.SetPcpSkippedRequest
import unnamed.SetQuestionnaireAnswersRequest

/**
 * The questionnaire calls of the server: fetches keep the questionnaires in the questionnaire
 * store, sends take the answers saved there.
 */
class QuestionnaireService(private val server: Server, private val store: QuestionnaireRepository, val orderStore: OrderStore) {
    /** The current order's id, which the calls are made for. */
    val orderId: String? get() = orderStore.currentOrder?.orderId

    /**
     * One call brings both eligibility and symptoms; both are saved before Success is returned, so
     * a following send finds them.
     */
    suspend fun fetchQuestionnaires(orderId: String): QuestionnaireResult =
        when (val response = server.getQuestions(GetQuestionnairesRequest(orderId))) {
            is ServiceResponse.SuccessResponse -> {
                store.of(Kind.ELIGIBILITY).saveQuestionnaire(response.data.eligibility)
                store.of(Kind.SYMPTOMS).saveQuestionnaire(response.data.symptoms)
                QuestionnaireResult.Success()
            }
            else -> QuestionnaireResult.Error(response)
        }

    /**
     * Writes only the PCP kind and leaves the other two untouched.
     */
    suspend fun fetchPcpQuestionnaire(orderId: String): QuestionnaireResult =
        when (val response = server.getPcpQuestionnaire(PcpQuestionnaireRequest(orderId))) {
            is ServiceResponse.SuccessResponse -> {
                store.of(Kind.PCP).saveQuestionnaire(response.data.pcp)
                QuestionnaireResult.Success()
            }
            else -> QuestionnaireResult.Error(response)
        }

    /** Sends the eligibility and symptoms answers together. */
    suspend fun sendAnswers(orderId: String): ServiceResponse<*> {
        // Fresh repositories, so their lazy reads see questionnaires saved after this service was
        // built.
        val eligibility = store.of(Kind.ELIGIBILITY)
        val symptoms = store.of(Kind.SYMPTOMS)
        // Each answer set carries its questionnaire's id and version along with the saved answers;
        // an empty object goes when no answers were saved.
        return server.setQuestionnaireAnswers(SetQuestionnaireAnswersRequest(orderId, answersOf(symptoms), answersOf(eligibility)))
    }

    suspend fun sendPcpAnswers(orderId: String): ServiceResponse<*> =
        server.setPcpAnswers(SetPcpAnswersRequest(orderId, answersOf(store.of(Kind.PCP))))

    /**
     * Skipping needs only the order id, with no stored questionnaire or answers.
     */
    suspend fun skipPcp(orderId: String): ServiceResponse<*> = server.setPcpSkipped(SetPcpSkippedRequest(orderId))

    /**
     * Reading id and version throws IllegalStateException when this kind was never fetched.
     */
    private fun answersOf(repository: QuestionnaireRepository) =
        QuestionnaireAnswers(repository.id, repository.version, repository.getAnswers())
}
