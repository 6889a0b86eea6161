/*
 * Drives the analysis chat after a scan: a chat session built from the chat_input_analysis config
 * reports triggers to onTrigger, and this class answers by sending chat events, calling the
 * attached view, or dispatching store actions. It also subscribes to the model store, and
 * storeDidUpdate turns the scan session's algorithm and results outcomes into chat events or error
 * codes. Once results complete, it starts fetchNextFlow and, when doctor notes exist,
 * fetchDoctorsNote. What the view sees is rebuilt by publishState from private flags, so a flag
 * changed without a following publishState stays hidden until the next call.
 */
package unnamed

import io.healthy.dip.analysis.AnalysisResult
import io.healthy.dip.history.DoctorsNoteRepository
import io.healthy.dip.questionnaire.QuestionnaireRepository
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.ExamState
import io.healthy.urine.model.Model
import io.healthy.urine.model.PreScanFlowState.InitializationFlowState
import io.healthy.urine.model.ResultsState
import io.healthy.urine.model.Store
import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.model.processNextFlowResult
import io.healthy.urine.model.resultsDemoFlowEnabled
import io.healthy.urine.model.shouldShowPcpFlow
import io.healthy.urine.model.toggleChatSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import unnamed.ChatDependenciesFactory.ChatDependencyKey
import unnamed.ChatDependenciesFactory.ChatDependencyValue

/**
 * Acts both as the chat session's listener and as a store subscriber, so its methods are entered
 * from chat triggers, store updates and coroutine callbacks.
 */
class AnalysisViewModel(
    private val model: Model,
    private val preferences: SessionInfo,
    private val appUtils: AppInfoProvider,
    private val timeoutTimer: TimeoutTimer,
    private val orderManager: OrderStore,
    val nextFlowRepository: NextFlowRepository,
    val questionnaireRepository: QuestionnaireRepository,
    val storeLocatorRepository: StoreLocatorRepository,
    private val doctorsNoteRepository: DoctorsNoteRepository,
    private val appScope: CoroutineScope,
    private val analytics: Analytics,
    chatTracker: ChatTracker,
    private val flowInitialization: FlowInitializationManager,
) : ChatSession.Listener, Store.Subscriber {
    /**
     * Every call on the view uses a safe call, so while this is null, triggers and state changes
     * are dropped rather than failing.
     */
    var analysisView: AnalysisView? = null
    /**
     * Set by the intro trigger; until then publishState hides errors whose ordinal is 0..7.
     */
    private var introComplete: Boolean = false
    /**
     * Set by the sending-intro trigger; until then publishState hides errors whose ordinal is
     * 12..20.
     */
    private var sendingIntroComplete: Boolean = false
    /**
     * Once true, sending timeouts are ignored; retrySending does not reset it.
     */
    private var hasFatalError: Boolean = false
    /**
     * Each of these two flags makes its block in storeDidUpdate act at most once, even though the
     * store keeps calling back.
     */
    private var algoProcessed: Boolean = false
    private var resultsProcessed: Boolean = false
    /**
     * Set to CONSENT only when the eligibility trigger finds no eligible dependency.
     */
    private var consentStep: AnalysisResult.ConsentStatus? = null
    private var sendingError: AnalysisResult.ErrorCode? = null
    /**
     * Makes the first connected sending timeout show SENDING_INFO and later ones escalate.
     */
    private var sendingInfoShown: Boolean = false
    /**
     * Replaced as a whole by publishState rather than mutated, so a view holding an old reference
     * will not see updates.
     */
    var state: AnalysisResult = AnalysisResult()
    /**
     * Passed to every CoroutineRunner.run call made here.
     */
    private val job = Job()
    private val chatSession: ChatSession

    init {
        // The context map is evaluated once here, so later store changes to the PCP-mandatory or
        // demo settings do not reach this chat configuration.
        val configuration = ChatInputConfig(
            config = appUtils.loadRawJson("chat_input_analysis"),
            context = mapOf("mandatoryPcp" to model.state.scanFlowState.pcpFlowMandatory, "demoFlowEnabled" to model.resultsDemoFlowEnabled()),
            dataModel = null,
        )
        // Created before subscribing and publishing, because storeDidUpdate and publishState both
        // use chatSession.
        chatSession = ChatState(configuration, chatTracker, analytics.eventSource, soundOn = model.state.scanFlowState.isSoundOn).apply {
            listener = this@AnalysisViewModel
        }
        // From here on storeDidUpdate can run, which needs chatSession and the flags to exist
        // already.
        model.subscribe(this)
        // Gives state its first value, carrying the chat session, before any trigger or
        // store update.
        publishState()
    }

    override fun toggleSound() = model.toggleChatSound(analytics)

    override fun onTrigger(triggerName: String, payload: Any?) {
        Logger.log(LogEvent("Received trigger: TRIGGER", mapOf("TRIGGER" to triggerName)))

        when (triggerName) {
            ANALYSIS_SYMPTOMS_DONE_TRIGGER -> analysisView?.onSymptomsDone()
            ANALYSIS_PCP_DONE_TRIGGER -> analysisView?.onPcpDone()
            ANALYSIS_PCP_SKIPPED_TRIGGER -> {
                // Throws when there is no current order, as do fetchDoctorsNote and fetchNextFlow.
                val orderId = orderManager.currentOrder?.orderId ?: throw IllegalStateException("Current order null")
                // The completion callback is null, so nothing here reacts to the skip coroutine's
                // result.
                CoroutineRunner.run(appScope, job, { SkipPcpCoroutine(this@AnalysisViewModel, orderId)() }, null)
                orderManager.updateStatus(CurrentOrder.ExamStatus.AFTER_PCP)
                // The PCP-finished event goes out before the skipped event.
                chatSession.sendEvent(ChatSession.Event(ANALYSIS_PCP_FLOW_FINISHED_EVENT))
                chatSession.sendEvent(ChatSession.Event(ANALYSIS_SKIPPED_PCP_EVENT))
            }

            ANALYSIS_ELIGIBILITY_DONE_TRIGGER -> {
                // A missing dependency or one of another type counts as not eligible and leads to
                // the consent step.
                val eligibility = orderManager.chatDependencies[ChatDependencyKey.ANALYSIS] as? ChatDependencyValue.Eligibility
                if (eligibility != null && eligibility.eligible) {
                    analysisView?.onEligibilityDone()
                } else {
                    consentStep = AnalysisResult.ConsentStatus.CONSENT
                    publishState()
                }
            }

            ANALYSIS_INTRO_COMPLETE_TRIGGER -> {
                introComplete = true
                publishState()
            }

            ANALYSIS_KIT_ID_SEND_TAPPED_TRIGGER -> {
                // A null payload becomes the string "null" and is then checked like any other id.
                val kitId = payload.toString()
                if (KitIdValidator.isValid(kitId)) {
                    sendingError = null
                    model.dispatchAndSave(Actions.AddKitId(payload.toString()))
                    chatSession.sendEvent(ChatSession.Event(ANALYSIS_KIT_ID_SUCCESS_EVENT))
                } else {
                    sendingError = AnalysisResult.ErrorCode.INVALID_ID_NUMBER
                    publishState()
                }
            }

            ANALYSIS_SENDING_INTRO_COMPLETE_TRIGGER -> {
                sendingIntroComplete = true
                publishState()
            }

            ANALYSIS_SENDING_TIMEOUT_TRIGGER -> {
                if (hasFatalError) {
                    return
                }
                // No network always gives SENDING_NETWORK and leaves sendingInfoShown unset. With
                // a network, the first timeout gives SENDING_INFO. A later one either clears the
                // error, when partner transmission is still PENDING, and moves the chat on to
                // results, or gives SENDING_SUPPORT.
                sendingError = if (!appUtils.isNetworkConnected()) {
                    AnalysisResult.ErrorCode.SENDING_NETWORK
                } else if (sendingInfoShown) {
                    if (model.state.resultsState.partnerTransmissionStatus == ResultsState.PartnerTransmissionStatus.PENDING) {
                        chatSession.sendEvent(ChatSession.Event(ANALYSIS_SENDING_SUCCESS_RESULTS_EVENT))
                        null
                    } else {
                        AnalysisResult.ErrorCode.SENDING_SUPPORT
                    }
                } else {
                    sendingInfoShown = true
                    AnalysisResult.ErrorCode.SENDING_INFO
                }
                publishState()
            }

            ANALYSIS_RESULTS_DONE_TRIGGER -> analysisView?.onResultsDone()
        }
    }

    /**
     * On success it stores the letter content and then moves the chat to the PCP or the results
     * branch. On failure it sets a fatal error, which blocks later timeout handling.
     */
    fun fetchDoctorsNote() {
        val orderId = orderManager.currentOrder?.orderId ?: throw IllegalStateException("Current order null")
        CoroutineRunner.run(appScope, job, { doctorsNoteRepository.getDoctorsNoteFromServer(orderId) }) {
            when (it) {
                is DoctorsNoteRepository.DoctorsNoteResult.Success -> {
                    model.dispatchAndSave(Actions.UpdateDoctorNoteLetterContent(it.letterContent))
                    chatSession.sendEvent(ChatSession.Event(if (model.shouldShowPcpFlow()) ANALYSIS_SENDING_SUCCESS_PCP_EVENT else ANALYSIS_SENDING_SUCCESS_RESULTS_EVENT))
                }

                is DoctorsNoteRepository.DoctorsNoteResult.Failure -> {
                    sendingError = AnalysisResult.ErrorCode.GET_DOCTORS_NOTE_FATAL_ERROR
                    hasFatalError = true
                    publishState()
                }
            }

        }
    }

    /**
     * Asks the server for the flow after the exam and keeps its chat dependencies and settings.
     * The order then is on the eligibility flow, whose questionnaires the flow initialization
     * fetches at NEXT_FLOW_PERFORMED. A failure of either is fatal.
     */
    fun fetchNextFlow() {
        val orderId = orderManager.currentOrder?.orderId ?: throw IllegalStateException("Current order null")
        // The block's return value is the error passed to the callback below, with null meaning
        // success.
        CoroutineRunner.run(appScope, job, {
            val response = nextFlowRepository.getNextFlow(orderId)
            if (response is NetworkService.ServiceResponse.SuccessResponse) {
                model.processNextFlowResult(orderManager, response.data)
                orderManager.updateStatus(CurrentOrder.ExamStatus.ELIGIBILITY)
                model.dispatchAndSave(Actions.UpdateInitializationFlowState(InitializationFlowState.NEXT_FLOW_PERFORMED))
                // The FAILED check is made after initializeFlow so that it reads the state that
                // call left behind.
                flowInitialization.initializeFlow()
                if (model.state.preScanFlowState.initializationFlowState == InitializationFlowState.FAILED) AnalysisResult.ErrorCode.GET_QUESTIONS_FATAL_ERROR else null
            } else {
                AnalysisResult.ErrorCode.NEXT_FLOW_FATAL_ERROR
            }
        }) { error ->
            if (error != null) {
                sendingError = error
                hasFatalError = true
                publishState()
                return@run
            }
            // With doctor notes, the success event is sent by fetchDoctorsNote once the note is
            // stored, not here.
            if (model.state.resultsState.hasDoctorNotes) {
                fetchDoctorsNote()
            } else {
                chatSession.sendEvent(ChatSession.Event(if (model.shouldShowPcpFlow()) ANALYSIS_SENDING_SUCCESS_PCP_EVENT else ANALYSIS_SENDING_SUCCESS_RESULTS_EVENT))
            }
        }
    }

    /** The PCP screen opened by onPcpDone has finished. */
    fun onPcpFlowFinished() = chatSession.sendEvent(ChatSession.Event(ANALYSIS_PCP_FLOW_FINISHED_EVENT))

    /**
     * Sends the retry event and clears the shown error; the fatal flag and the processed flags
     * stay as they are.
     */
    fun retrySending() {
        chatSession.sendEvent(ChatSession.Event(ANALYSIS_SENDING_RETRY_EVENT))
        sendingError = null
        publishState()
    }

    /**
     * The gating below compares ErrorCode ordinals, so reordering that enum changes which errors
     * wait for an intro. For example, a sending error with ordinal 14 yields a null errorCode
     * until sendingIntroComplete is true, and the next publishState then shows it. A null
     * sendingError maps to -1 and falls to the else branch, which gives null.
     */
    fun publishState() {
        val errorOrdinal = sendingError?.ordinal ?: -1
        state = AnalysisResult().apply {
            chatSession = this@AnalysisViewModel.chatSession
            // Some errors are held back until the matching intro has completed
            errorCode = when (errorOrdinal) {
                in 0..7 -> if (introComplete) sendingError else null
                in 12..20 -> if (sendingIntroComplete) sendingError else null
                else -> sendingError
            }
            consent = consentStep
            privacyUrl = model.state.clientState.privacyUrl
            termsUrl = model.state.clientState.termsUrl
        }
        // The view is only told that state changed; it must read the state property itself.
        analysisView?.onStateChanged()
    }

    override fun storeDidUpdate() {
        // Without a scan session, the update is ignored entirely, including the partner-status
        // check at the end.
        val scanState = model.state.examState.scanSession ?: return
        val sessionError = scanState.error
        val partnerTransmissionStatus = model.state.resultsState.partnerTransmissionStatus
        // If neither case matches, for instance when the result is still null, algoProcessed stays
        // false and the next store update tries again.
        if (!algoProcessed) {
            when {
                scanState.algorithmSuccess && scanState.algorithmResult != null -> {
                    AppLog.d("Processing algo success")
                    algoProcessed = true
                    // Success stops the timeout and clears the persisted scan start time and
                    // in-progress flag.
                    timeoutTimer.cancel()
                    preferences.setScanStartTime(0L)
                    preferences.setScanInProgress(false)
                    analytics.track(AnalyticsEvent.LOCAL_ALGO_DONE)
                    chatSession.sendEvent(ChatSession.Event(ANALYSIS_ALGO_SUCCESS_EVENT))
                }

                !scanState.algorithmSuccess && scanState.algorithmResult != null && sessionError != null -> {
                    Logger.log(LogEvent("Processing algo failure: SCANSESSIONERROR", mapOf("SCANSESSIONERROR" to sessionError)))
                    algoProcessed = true
                    orderManager.updateStatus(CurrentOrder.ExamStatus.BOUNDARY_CONDITION)
                    // Any other session error maps to BOUNDARY_GENERAL. This path does not set
                    // hasFatalError, unlike the results errors below.
                    sendingError = when (sessionError) {
                        ExamState.ScanSession.Error.BOUNDARY_COLOR -> AnalysisResult.ErrorCode.BOUNDARY_COLOR
                        ExamState.ScanSession.Error.BOUNDARY_NORMALIZER -> AnalysisResult.ErrorCode.BOUNDARY_NORMALIZER
                        ExamState.ScanSession.Error.BOUNDARY_STICK -> AnalysisResult.ErrorCode.BOUNDARY_STICK
                        ExamState.ScanSession.Error.BOUNDARY_SHADOW -> AnalysisResult.ErrorCode.BOUNDARY_SHADOW
                        ExamState.ScanSession.Error.BOUNDARY_FOCUS -> AnalysisResult.ErrorCode.BOUNDARY_FOCUS
                        ExamState.ScanSession.Error.BOUNDARY_REFLECTION -> AnalysisResult.ErrorCode.BOUNDARY_REFLECTION
                        ExamState.ScanSession.Error.BOUNDARY_STICK_FACE_DOWN -> AnalysisResult.ErrorCode.BOUNDARY_STICK_FACE_DOWN
                        else -> AnalysisResult.ErrorCode.BOUNDARY_GENERAL
                    }
                    publishState()
                }
            }
        }

        // Runs independently of the algorithm block, so a single update can trigger both.
        if (!resultsProcessed) {
            when (sessionError) {
                ExamState.ScanSession.Error.RESULTS_DRY_STICK,
                ExamState.ScanSession.Error.RESULTS_FLOW_MISMATCH,
                ExamState.ScanSession.Error.RESULTS_FAILED,
                ExamState.ScanSession.Error.USED_KIT -> {
                    Logger.log(LogEvent("Processing exam termination - error: ERROR", mapOf("ERROR" to sessionError.toString())))
                    resultsProcessed = true
                    sendingError = when (sessionError) {
                        ExamState.ScanSession.Error.RESULTS_DRY_STICK -> AnalysisResult.ErrorCode.RESULTS_DRY_STICK
                        ExamState.ScanSession.Error.RESULTS_FLOW_MISMATCH -> AnalysisResult.ErrorCode.RESULTS_FLOW_MISMATCH
                        ExamState.ScanSession.Error.USED_KIT -> AnalysisResult.ErrorCode.USED_QR
                        else -> AnalysisResult.ErrorCode.RESULTS_GENERAL_ERROR
                    }
                    hasFatalError = true
                    publishState()
                }

                ExamState.ScanSession.Error.FATAL_SERVER_ERROR -> {
                    Logger.error(LogEvent("Exam has been corrupted"))
                    resultsProcessed = true
                    sendingError = AnalysisResult.ErrorCode.EXAM_CORRUPTED
                    hasFatalError = true
                    publishState()
                }

                else -> if (scanState.completed) {
                    AppLog.d("Processing successful results")
                    resultsProcessed = true
                    sendingError = null
                    publishState()
                    analytics.track(AnalyticsEvent.ORDER_SENDING_ENDED, immediate = true)
                    fetchNextFlow()
                }
            }
        }
        // No processed flag guards this check, so each store update that has a scan session and an
        // ERROR or SENT status sends the event again.
        if (partnerTransmissionStatus == ResultsState.PartnerTransmissionStatus.ERROR || partnerTransmissionStatus == ResultsState.PartnerTransmissionStatus.SENT) {
            chatSession.sendEvent(ChatSession.Event(ANALYSIS_SENDING_SUCCESS_RESULTS_EVENT))
        }
    }

    /**
     * Names ending in _TRIGGER are matched in onTrigger, while those ending in _EVENT are sent
     * through chatSession.sendEvent.
     */
    private companion object {
        private const val ANALYSIS_SYMPTOMS_DONE_TRIGGER = "ANALYSIS_SYMPTOMS_DONE_TRIGGER"
        private const val ANALYSIS_PCP_DONE_TRIGGER = "ANALYSIS_PCP_DONE_TRIGGER"
        private const val ANALYSIS_PCP_SKIPPED_TRIGGER = "ANALYSIS_PCP_SKIPPED_TRIGGER"
        private const val ANALYSIS_INTRO_COMPLETE_TRIGGER = "ANALYSIS_INTRO_COMPLETE_TRIGGER"
        private const val ANALYSIS_ELIGIBILITY_DONE_TRIGGER = "ANALYSIS_ELIGIBILITY_DONE_TRIGGER"
        private const val ANALYSIS_SENDING_INTRO_COMPLETE_TRIGGER = "ANALYSIS_SENDING_INTRO_COMPLETE_TRIGGER"
        private const val ANALYSIS_SENDING_TIMEOUT_TRIGGER = "ANALYSIS_SENDING_TIMEOUT_TRIGGER"
        private const val ANALYSIS_RESULTS_DONE_TRIGGER = "ANALYSIS_RESULTS_DONE_TRIGGER"
        private const val ANALYSIS_KIT_ID_SEND_TAPPED_TRIGGER = "ANALYSIS_KIT_ID_SEND_TAPPED_TRIGGER"
        private const val ANALYSIS_PCP_FLOW_FINISHED_EVENT = "ANALYSIS_PCP_FLOW_FINISHED_EVENT"
        private const val ANALYSIS_SKIPPED_PCP_EVENT = "ANALYSIS_SKIPPED_PCP_EVENT"
        private const val ANALYSIS_KIT_ID_SUCCESS_EVENT = "ANALYSIS_KIT_ID_SUCCESS_EVENT"
        private const val ANALYSIS_SENDING_SUCCESS_PCP_EVENT = "ANALYSIS_SENDING_SUCCESS_PCP_EVENT"
        private const val ANALYSIS_SENDING_SUCCESS_RESULTS_EVENT = "ANALYSIS_SENDING_SUCCESS_RESULTS_EVENT"
        private const val ANALYSIS_SENDING_RETRY_EVENT = "ANALYSIS_SENDING_RETRY_EVENT"
        private const val ANALYSIS_ALGO_SUCCESS_EVENT = "ANALYSIS_ALGO_SUCCESS_EVENT"
    }
}
