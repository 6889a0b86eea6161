/*
 * A small state machine over the PCP questionnaire: init opens a stored questionnaire or fetches
 * one, the QuestionnaireSession reports its finish here, and send skips the PCP or submits the
 * answers. Every request goes through call, which publishes a fresh State snapshot to the listener
 * before and after it; pcpState and pcpError outlive recreation through store and restore.
 */
package unnamed

import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import com.airbnb.lottie.LottieAnimationView
import io.healthy.dip.pcp.PcpError
import io.healthy.dip.pcp.PcpState
import io.healthy.dip.questionnaire.QuestionnaireRepository
import io.healthy.dip.questionnaire.QuestionnaireService
import io.healthy.urine.core.NetworkService.ServiceResponse
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The PCP screen's side of its view model. */
interface PcpViewListener {
    var analytics: Analytics
    fun updateUi()
}

/**
 * The PCP (primary care physician) screen: the PCP questionnaire from the questionnaire store
 * (fetched when it is not there), then its answers sent, or the PCP skipped when an answer stops
 * it. update() goes on from where it stands, so after an error it tries that step again.
 */
class PcpViewModel(
    val context: Context,
    private val sharedPrefs: SessionInfo,
    jsonFileStore: JsonFileStore,
    private val pcpRepository: QuestionnaireService,
    val analytics: Analytics,
    private val scope: CoroutineScope = AppScopes.scope,
) : QuestionnaireSession.Listener {
    class State(
        val questionnaireRepository: QuestionnaireRepository?,
        val questionnaireResult: QuestionnaireResult?,
        val loading: Boolean,
        val pcpState: PcpState,
        val pcpError: PcpError?,
    )

    var listener: PcpViewListener? = null
    var calledForResult = false
    var pcpError: PcpError? = null
    private var pcpState = PcpState.PCP_QUESTIONNAIRE
    private var loading = false
    private var repository = QuestionnaireRepository(jsonFileStore, QuestionnaireRepository.Kind.PCP)
    private var result: QuestionnaireResult.Success? = null
    var state = state()
        private set

    init {
        // open runs first, so a questionnaire stored earlier is used without a request.
        open()
        if (result == null) fetch()
    }

    fun update() {
        val session = result?.session
        when {
            // While loading, after an error or once finished, update only republishes; an error is
            // cleared by a successful send from onQuestionnaireFinished or replaced by restore.
            loading || pcpError != null || pcpState == PcpState.PCP_FINISHED -> Unit
            session == null -> fetch()
            session.finished -> send(session)
        }
        publish()
    }

    fun store(): Serializable = hashMapOf("pcpState" to pcpState, "pcpError" to pcpError)

    fun restore(saved: Serializable) {
        val map = saved as Map<*, *>
        // The casts expect the map that store made; another shape throws ClassCastException. The
        // listener is not told of the new state.
        pcpState = map["pcpState"] as PcpState
        pcpError = map["pcpError"] as PcpError?
        state = state()
    }

    override fun onQuestionnaireFinished(session: QuestionnaireSession) {
        // Saved locally before sending, so the answers stay stored if the send fails.
        repository.saveAnswers(session.answersJson())
        send(session)
    }

    private fun open() {
        // A null from getQuestionnaire leaves result null, which makes update fetch and keeps the
        // repository out of State.
        result = repository.getQuestionnaire()?.let { QuestionnaireResult.Success(QuestionnaireSession(it.questions, it.id, it.version).also { s -> s.listener = this }) }
        state = state()
    }

    private fun fetch() {
        // Without an order id the fetch fails at once with OpenFailure and no request is made.
        val orderId = pcpRepository.orderId ?: return run { pcpError = PcpError.OpenFailure; publish() }
        call({ pcpRepository.fetchPcpQuestionnaire(orderId) }) { fetched ->
            if (fetched is QuestionnaireResult.Success) {
                repository = repository.of(QuestionnaireRepository.Kind.PCP)
                open()
            } else pcpError = PcpError.OpenFailure
        }
    }

    private fun send(session: QuestionnaireSession) {
        val orderId = pcpRepository.orderId ?: return run { pcpError = PcpError.RequestFailure; publish() }
        // PreconditionFailed means an invalid questionnaire, the listed client errors a response
        // failure, and any other non-success outcome a request failure.
        call({ if (session.stopped) pcpRepository.skipPcp(orderId) else pcpRepository.sendPcpAnswers(orderId) }) { response ->
            pcpError = when (response) {
                is ServiceResponse.SuccessResponse<*> -> null
                is ServiceResponse.PreconditionFailed -> PcpError.InvalidQuestionnaire
                is ServiceResponse.BadRequest, is ServiceResponse.NotFound, is ServiceResponse.Conflict, is ServiceResponse.Forbidden,
                is ServiceResponse.Unauthorized, is ServiceResponse.ClientError -> PcpError.ResponseFailure
                else -> PcpError.RequestFailure
            }
            // A skip is recorded in preferences rather than as an order status; either way the
            // step becomes finished, after which update does nothing.
            if (pcpError == null) {
                // Sent answers put the order under the PCP's review.
                if (session.stopped) sharedPrefs.setValue("pcpConfirmationStatus", "SKIPPED")
                else pcpRepository.orderStore.updateStatus(CurrentOrder.ExamStatus.PENDING_PCP_REVIEW)
                pcpState = PcpState.PCP_FINISHED
            }
        }
    }

    /** Runs a call with the loader shown, then hands its outcome on and shows the new state. */
    private fun <T> call(request: suspend () -> T, done: (T) -> Unit) {
        // loading stays true until the request returns, which keeps update from starting a second
        // request meanwhile.
        loading = true
        publish()
        scope.launch {
            val outcome = request()
            loading = false
            done(outcome)
            publish()
        }
    }

    private fun publish() {
        state = state()
        listener?.updateUi()
    }

    /**
     * The repository is exposed only once a questionnaire is open; before a fetch succeeds, State
     * carries null for both.
     */
    private fun state() = State(repository.takeIf { result != null }, result, loading, pcpState, pcpError)
}

/** Plays the loader over its backdrop. */
fun LottieAnimationView.playAndShow(backdropView: View) {
    // The backdrop shows before playback starts; cancelAndHide reverses the order.
    backdropView.isVisible = true
    playAnimation()
}

/** Stops the loader and hides its backdrop. */
fun LottieAnimationView.cancelAndHide(backdropView: View) {
    cancelAnimation()
    backdropView.isVisible = false
}
