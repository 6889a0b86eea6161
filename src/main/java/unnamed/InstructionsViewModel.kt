/*
 * The chat session built from the chat_input_instructions raw JSON reports back here, so its
 * open-camera trigger and sound toggle reach the view model, which checks the camera permission
 * and drives an InstructionsView. The screen's state is an InstructionsState snapshot of the chat,
 * whether a session token exists and the permission status; updateState rebuilds it and asks the
 * view to refresh its dialogs. The session timer's TimeoutCallback leads to onTimeout.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.healthy.dip.instruction.InstructionsState
import io.healthy.dip.instruction.InstructionsState.PermissionStatus
import io.healthy.urine.model.Model
import io.healthy.urine.model.toggleChatSound

/**
 * The instructions screen's side of the view model.
 */
interface InstructionsView {
    fun openCamera(debugScreen: Boolean)
    fun requestCameraPermission()
    fun refreshDialogs()
    fun onDialogConfirmed()
}

/**
 * Runs the instructions chat, gets the camera permission before the camera opens, and ends the
 * exam when the scan session times out.
 */
class InstructionsViewModel(
    private val model: Model,
    val appInfo: AppInfoProvider,
    private val analytics: Analytics,
    val timer: TimeoutTimer,
    session: AppInfoProvider,
    val permissionChecker: CameraPermissionChecker,
    val sessionInfo: SessionInfo,
) : ChatSession.Listener {
    var listener: InstructionsView? = null
    var permissionStatus: PermissionStatus? = null
    val examStatus = ExamStatus(session.orderManager)

    /**
     * The scan flow's demo-skip flag becomes the config's withDemoSkip value and its sound flag
     * the starting sound state.
     */
    val chatSession: ChatSession = ChatState(
        ChatInputConfig(appInfo.loadRawJson("chat_input_instructions"), mapOf("withDemoSkip" to model.state.scanFlowState.withDemoSkip)),
        ChatTracker(), analytics.eventSource, model.state.scanFlowState.isSoundOn,
    ).also { it.listener = this }

    /**
     * Built once at construction and stale until updateState runs again, as the token and
     * permission status change.
     */
    var state = currentState()
        private set

    private fun currentState() = InstructionsState(chatSession, model.state.clientState.sessionToken != null, permissionStatus)

    fun updateState() {
        state = currentState()
        listener?.refreshDialogs()
    }

    /**
     * Goes on with the test once the camera may be used, and asks for the permission until then.
     */
    fun startSession() {
        // When granted, an earlier permission status is cleared before the state is rebuilt;
        // otherwise the view only asks for the permission.
        if (permissionChecker.isGranted()) {
            permissionStatus = null
            updateState()
        } else {
            listener?.requestCameraPermission()
        }
    }

    /** The scan session has run out of time. */
    fun onTimeout() {
        // The timeout flag is stored and the order's exam ended before the state is rebuilt and
        // the dialogs refresh.
        sessionInfo.setTimedOut(true)
        examStatus.end(ExamStatus.Reason.CLIENT_TIMEOUT)
        updateState()
    }

    override fun toggleSound() = model.toggleChatSound(analytics)

    override fun onTrigger(triggerName: String, payload: Any?) {
        // Other trigger names are ignored; without permission this trigger only leads to the
        // request, and the camera does not open on it.
        if (triggerName == INSTRUCTIONS_OPEN_CAMERA_TRIGGER) {
            if (permissionChecker.isGranted()) listener?.openCamera(false) else startSession()
        }
    }

    private companion object {
        const val INSTRUCTIONS_OPEN_CAMERA_TRIGGER = "INSTRUCTIONS_OPEN_CAMERA_TRIGGER"
    }
}

/**
 * Whether the app may use the camera.
 */
class CameraPermissionChecker(private val context: Context) {
    fun isGranted() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}

/**
 * Ends the current order's exam for a reason.
 */
class ExamStatus(private val orderManager: OrderStore) {
    enum class Reason(val status: CurrentOrder.ExamStatus) {
        CLIENT_TIMEOUT(CurrentOrder.ExamStatus.CLIENT_TIMEOUT),
    }

    fun end(reason: Reason) = orderManager.updateStatus(reason.status)
}

/**
 * Runs the view model's timeout when the session timer fires.
 */
class TimeoutCallback(private val viewModel: InstructionsViewModel) : Runnable {
    override fun run() = viewModel.onTimeout()
}

/** The timeout dialog was shown to a user who is not signed in. */
class TimeoutShowEvent : LogEvent("Session timeout dialog shown")
