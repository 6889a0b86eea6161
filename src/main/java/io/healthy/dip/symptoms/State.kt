/*
 * A plain holder the symptoms screen renders from: mode chooses between the questionnaire and the
 * chat, and each of the other fields may be null.
 */
package io.healthy.dip.symptoms

import io.healthy.dip.questionnaire.QuestionnaireRepository
import unnamed.ChatSession
import unnamed.QuestionnaireResult

/**
 * What the symptoms screen shows: the questionnaire or the chat that sends its answers, and the
 * sending error to answer.
 */
class State(
    val mode: Mode,
    val error: SendError?,
    val metaData: QuestionnaireRepository?,
    val questionnaire: QuestionnaireResult?,
    val chat: ChatSession?,
) {
    enum class Mode { QUESTIONNAIRE, CHAT }

    /**
     * The send failures that the screen tells apart.
     */
    enum class SendError { NO_NETWORK, UPLOAD_ERROR, OTHER_ERROR, CARD_DETECTED }
}
