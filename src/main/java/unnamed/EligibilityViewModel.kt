/*
 * Connects the eligibility chat and questionnaire sessions to the screen. Chat triggers and the
 * end of the questionnaire change the mode. updateState then copies mode, route, sessions and
 * repository into the shared EligibilityState and tells the listener to flush. chat and
 * questionnaireSession must be assigned before the first updateState, or Kotlin throws on the
 * lateinit access.
 */
package unnamed

import io.healthy.dip.eligibility.EligibilityState
import io.healthy.dip.eligibility.EligibilityState.EligibilityMode
import io.healthy.dip.eligibility.EligibilityState.EligibilityRoute
import io.healthy.dip.questionnaire.QuestionnaireRepository
import io.healthy.urine.model.Model
import io.healthy.urine.model.toggleChatSound

/**
 * The eligibility screen: online, its chat leads into the eligibility questionnaire; otherwise the
 * questionnaire comes first and the symptoms intro chat after it. The answers are saved for the
 * symptoms screen to send. An answer that stops the questionnaire means the test is not for the
 * user (onNotEligible); else online goes on to the symptoms (onEnd) and the intro chat to the test
 * (onBegin).
 */
class EligibilityViewModel(
    val store: Model,
    val strings: RawStrings,
    val questionnaireRepository: QuestionnaireRepository,
    val preferences: SessionInfo,
    val analytics: Analytics,
    val chatTracker: ChatTracker,
) : QuestionnaireSession.Listener, ChatSession.Listener {
    val state = EligibilityState()
    var flow: EligibilityRoute? = null
    var mode = EligibilityMode.CHAT
    var listener: SessionCallbacks? = null
    lateinit var questionnaireSession: QuestionnaireSession
    lateinit var chat: ScriptedChatSession

    fun updateState() {
        state.mode = mode
        state.route = flow
        state.session = chat
        state.questionnaireRepository = questionnaireRepository
        // An identity check: a new Success wrapper is made only when the session object changes,
        // so repeated updates keep the same result.
        if ((state.questionnaire as? QuestionnaireResult.Success)?.session !== questionnaireSession) {
            state.questionnaire = QuestionnaireResult.Success(questionnaireSession)
        }
        listener?.onFlush()
    }

    override fun onQuestionnaireFinished(session: QuestionnaireSession) {
        // Answers are saved first, whatever happens next, including for a stopped questionnaire.
        questionnaireRepository.saveAnswers(session.answersJson())
        when {
            // stopped is checked before the route, so a stop ends the flow even online.
            session.stopped -> listener?.onNotEligible()
            flow == EligibilityRoute.ONLINE -> listener?.onEnd()
            else -> {
                // Off the online route, the chat view returns after the questionnaire.
                mode = EligibilityMode.CHAT
                updateState()
            }
        }
    }

    override fun toggleSound() = store.toggleChatSound(analytics)

    /**
     * Unknown triggers are ignored, and both exit triggers close the screen the same way.
     */
    override fun onTrigger(triggerName: String, payload: Any?) {
        when (triggerName) {
            "ELIGIBILITY_START_QUESTIONNAIRE_TRIGGER" -> {
                mode = EligibilityMode.QUESTIONNAIRE
                updateState()
            }
            "SYMPTOMS_INTRO_START_TEST_TRIGGER" -> listener?.onBegin()
            "ELIGIBILITY_EXIT_TRIGGER", "SYMPTOMS_INTRO_EXIT_TRIGGER" -> listener?.close()
        }
    }
}
