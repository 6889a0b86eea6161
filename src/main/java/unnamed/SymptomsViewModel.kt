/*
 * Drives the symptoms screen in two modes: the questionnaire's answers are saved when it finishes,
 * then the chat's triggers send the answers or end the flow. Every change goes through
 * publishState, which rebuilds the State snapshot and tells the listener. getState and setState
 * carry the mode, error and chat across recreation.
 */
package unnamed

import android.app.Activity
import io.healthy.dip.questionnaire.QuestionnaireRepository
import io.healthy.dip.questionnaire.QuestionnaireService
import io.healthy.dip.symptoms.State
import io.healthy.dip.symptoms.State.Mode
import io.healthy.dip.symptoms.State.SendError
import io.healthy.dip.symptoms.SymptomsActivity
import io.healthy.urine.core.NetworkService.ServiceResponse
import io.healthy.urine.model.Model
import io.healthy.urine.model.toggleChatSound
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The symptoms screen's side of its view model. */
interface StateChangeListener {
    fun updateState()
    fun adviseScreen()
    fun finishFlow(keepOrderUuid: Boolean)
    fun onFlowExit()
    fun onCancelRequested()
}

/**
 * The symptoms screen: the symptoms questionnaire, then the symptoms chat, which sends the
 * eligibility and symptoms answers (SYMPTOMS_SEND_TRIGGER) and answers with
 * SYMPTOMS_SENDING_SUCCESS_EVENT or a send error the screen offers to retry. Once sent, the order
 * waits for the doctor (PENDING_DIAGNOSIS).
 */
class SymptomsViewModel(
    val model: Model,
    strings: RawStrings,
    val questionnaireRepository: QuestionnaireRepository,
    private val symptomsService: QuestionnaireService,
    val preferences: SessionInfo,
    val analytics: Analytics,
    private val symptomsRepository: QuestionnaireRepository,
    val orderManager: OrderStore,
    scope: CoroutineScope?,
) : QuestionnaireSession.Listener, ChatSession.Listener {
    /**
     * Without a given scope, sends run on the app-wide AppScopes scope.
     */
    private val scope = scope ?: AppScopes.scope
    var listener: StateChangeListener? = null
    var error: SendError? = null
    private var mode = Mode.QUESTIONNAIRE
    val chat = ScriptedChatSession(ChatInputConfig(strings.getString("chat_input_symptoms")), ChatTracker(), analytics.eventSource, model.state.scanFlowState.isSoundOn)
    /**
     * The session is null when the repository has no questionnaire. The Success wrapper is built
     * anyway, and no listener is attached.
     */
    private val questionnaire = QuestionnaireResult.Success(symptomsRepository.getQuestionnaire()?.let { QuestionnaireSession(it.questions, it.id, it.version) })
    /**
     * Declared after chat and questionnaire because state() reads both, and property initializers
     * run in order.
     */
    var currentState = state()
        private set

    init {
        chat.listener = this
        questionnaire.session?.listener = this
    }

    fun publishState() {
        currentState = state()
        listener?.updateState()
    }

    fun getState(): Serializable = hashMapOf("mode" to mode, "error" to error, "chat" to chat.save())

    /**
     * Expects the map getState built; any other shape fails on the casts. It refreshes
     * currentState but does not notify the listener.
     */
    fun setState(saved: Serializable) {
        val map = saved as Map<*, *>
        mode = map["mode"] as Mode
        error = map["error"] as SendError?
        chat.restore(map["chat"] as Serializable)
        currentState = state()
    }

    /** Forgets the order waiting for the doctor and leaves the flow. */
    fun cancelOrder() {
        // The cleared order is persisted before the listener exits the flow.
        orderManager.currentOrder = null
        orderManager.persist()
        listener?.onFlowExit()
    }

    override fun onQuestionnaireFinished(session: QuestionnaireSession) {
        symptomsRepository.saveAnswers(session.answersJson())
        mode = Mode.CHAT
        publishState()
    }

    override fun toggleSound() = model.toggleChatSound(analytics)

    override fun onTrigger(triggerName: String, payload: Any?) {
        // Other trigger names are ignored.
        when (triggerName) {
            "SYMPTOMS_SEND_TRIGGER" -> send()
            "SYMPTOMS_FINISH_TRIGGER" -> {
                // The advice screen, when wanted, is requested before finishFlow, which is told to
                // keep the order UUID.
                if (model.state.scanFlowState.showInAppReview) listener?.adviseScreen()
                listener?.finishFlow(true)
            }
        }
    }

    private fun send() {
        // Without an order id nothing is sent, and the screen gets OTHER_ERROR at once.
        val orderId = symptomsService.orderId ?: return run { error = SendError.OTHER_ERROR; publishState() }
        scope.launch {
            // Each result maps to a send error. Success clears it and no internet gives
            // NO_NETWORK. Connection, server, timeout and failure results give UPLOAD_ERROR, and
            // anything else gives OTHER_ERROR.
            error = when (symptomsService.sendAnswers(orderId)) {
                is ServiceResponse.SuccessResponse -> null
                ServiceResponse.NoInternet -> SendError.NO_NETWORK
                ServiceResponse.ConnectionFailure, ServiceResponse.ServerFailure, is ServiceResponse.Timeout, is ServiceResponse.Failure -> SendError.UPLOAD_ERROR
                else -> SendError.OTHER_ERROR
            }
            // Only a clean send moves the order to PENDING_DIAGNOSIS and lets the chat continue
            // with the success event.
            if (error == null) {
                orderManager.updateStatus(CurrentOrder.ExamStatus.PENDING_DIAGNOSIS)
                chat.sendEvent("SYMPTOMS_SENDING_SUCCESS_EVENT")
            }
            publishState()
        }
    }

    private fun state() = State(mode, error, symptomsRepository, questionnaire, chat)
}

/** The card dialog's button: the error is taken as seen. */
class CardDetectedAction(private val activity: SymptomsActivity) : () -> Unit {
    override fun invoke() {
        activity.viewModel.error = null
        activity.viewModel.publishState()
    }
}

object AppModuleProviders {
    /** The raw texts of the app the module is built for. */
    fun provide(appModule: AppModule) = RawStrings(appModule.application)
}
