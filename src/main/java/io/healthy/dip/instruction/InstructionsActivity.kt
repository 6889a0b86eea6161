/*
 * Runs the instructions screen: it builds an InstructionsViewModel from the app container and adds
 * a chat fragment. It reacts to the view model's callbacks by opening the camera, asking for
 * camera permission, or showing cancellation, timeout, permission or settings dialogs. The
 * lifecycle order matters. onStart attaches the activity as listener and starts the session, and
 * onResume expires or reschedules the session timer. onPause dismisses the dialog and cancels the
 * timer, and onStop detaches the listener. The chat session and permission status survive
 * re-creation through a serializable map stored under "vm".
 */
package io.healthy.dip.instruction

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.commit
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.dip.camera.CameraActivity
import io.healthy.dip.camera.CameraIntentExtrasSetter
import io.healthy.dip.instruction.InstructionsState.PermissionStatus
import io.healthy.dip.troubleshooting.TroubleshootingActivity
import io.healthy.dip.troubleshooting.TroubleshootingFlow
import java.io.Serializable
import unnamed.Analytics
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.ChatSession
import unnamed.DialogConfigs
import unnamed.CameraPermissionChecker
import unnamed.ExamStatus
import unnamed.InstructionsView
import unnamed.InstructionsViewModel
import unnamed.Logger
import unnamed.ScreenPolicies
import unnamed.ScreenPolicy
import unnamed.SessionInfo
import unnamed.TimeoutCallback
import unnamed.TimeoutShowEvent
import unnamed.AppUtils.getRemainingTimeMillis
import unnamed.AppUtils.isActive
import unnamed.restartFlow

class InstructionsActivity : BaseSecuredActivity(), InstructionsView, ChatFragment.ChatFragmentListener {
    companion object {}
    lateinit var viewModel: InstructionsViewModel
    lateinit var analytics: Analytics
    var dialog: CancellationDialog? = null
    lateinit var preferences: SessionInfo

    override val chatSession: ChatSession get() {
        // The !! throws if the view-model state holds no chat session when a caller reads this.
        return viewModel.state.chat!!
    }
    override val screenPolicy: ScreenPolicy
        get() = ScreenPolicies.DEFAULT
    /**
     * Back never leaves the screen directly; it asks for confirmation through the cancellation
     * dialog.
     */
    override fun onBackPressed() {
        showDialog()
    }

    override fun onDialogConfirmed() {
        showDialog()
    }

    override fun openCamera(debugScreen: Boolean) {
        val intent = Intent(this, CameraActivity::class.java)
        CameraIntentExtrasSetter(debugScreen)(intent)
        startActivity(intent)
        overridePendingTransition(R.anim.delay_without_animation, R.anim.fade_out)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        val appComponent = AppContainer.component

        // viewModel, analytics and preferences are set before super.onCreate because fragments
        // restored during that call may reach chatSession, which reads viewModel.
        viewModel = InstructionsViewModel(
            appComponent.stateProvider.get(),
            appComponent.appInfoProvider.get(),
            appComponent.analyticsProvider.get(),
            appComponent.timer(),
            appComponent.appInfoProvider.get(),
            CameraPermissionChecker(appComponent.application),
            appComponent.sessionInfoProvider.get(),
        )
        analytics = appComponent.analyticsProvider.get()
        preferences = appComponent.sessionInfoProvider.get()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.instructions_activity)
        // Only the "chat" and "permissionStatus" entries written by onSaveInstanceState are read.
        // The safe cast leaves permissionStatus null when it was not saved, and updateState runs
        // after both are restored.
        savedInstanceState?.getSerializable("vm")?.let { serializable ->
            val map = serializable as HashMap<*, *>
            viewModel.chatSession.restore(map["chat"] as Serializable)
            viewModel.permissionStatus = map["permissionStatus"] as? PermissionStatus
            viewModel.updateState()
        }
        // A re-created screen keeps the chat fragment the framework restored.
        if (savedInstanceState == null) supportFragmentManager.commit {
            add(R.id.container, ChatFragment(), "CHAT")
        }
    }


    override fun onStart() {
        super.onStart()
        viewModel.listener = this
        // The session is started on every start, including the return from the camera or the
        // permission prompt.
        viewModel.startSession()
        refreshDialogs()
    }

    /**
     * An authenticated state gets the Primary dialog and any other state gets Secondary.
     * Confirming restarts the flow with clearAll, and the dialog is kept in the field so onPause
     * can dismiss it.
     */
    fun showDialog() {
        val configs = if (viewModel.state.isAuthenticated) {
            DialogConfigs.Primary()
        } else {
            DialogConfigs.Secondary()
        }
        val alert = CancellationDialog(this, configs, analytics)
        alert.onConfirm = { this.restartFlow(clearAll = true) }
        alert.show(supportFragmentManager.beginTransaction(), "")
        dialog = alert
    }



    override fun onStop() {
        viewModel.listener = null
        super.onStop()
    }


    override fun onResume() {
        super.onResume()
        val sessionInfo = viewModel.sessionInfo
        // Only an active session has a deadline; the timer was cancelled in onPause, so it is
        // rebuilt here from the time still left.
        if (sessionInfo.isActive()) {
            val remaining = sessionInfo.getRemainingTimeMillis()
            // The session ran out while the screen was not in the foreground
            if (remaining <= 0L) {
                sessionInfo.setTimedOut(true)
                viewModel.examStatus.end(ExamStatus.Reason.CLIENT_TIMEOUT)
                viewModel.updateState()
            } else {
                // For example, with 90000 ms remaining, TimeoutCallback runs 90 s after the screen
                // resumes.
                viewModel.timer.schedule(remaining, TimeoutCallback(viewModel))
            }
        }
    }


    override fun onPause() {
        dialog?.dismiss()
        dialog = null
        // Cancelling here is safe to undo because onResume recomputes the remaining time instead
        // of resuming the old countdown.
        viewModel.timer.cancel()
        super.onPause()
    }

    override fun requestCameraPermission() {
        // Request code 0 is the value onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), 0)
    }

    override fun refreshDialogs() {
        // A timeout wins over any permission dialog: the method returns after showing it.
        // Confirming clears the timed-out flag first, so the dialog is not shown again on the next
        // refresh, and then opens troubleshooting in the TIMEOUT flow.
        if(preferences.isTimedOut()){
            if(!viewModel.state.isAuthenticated){
                // The timeout event is logged only for a state that is not authenticated.
                Logger.log(TimeoutShowEvent())
            }
            dialog?.dismiss()
            dialog = CancellationDialog(this, DialogConfigs.Timeout(), analytics)
            dialog?.onConfirm = {
                preferences.setTimedOut(false)
                TroubleshootingActivity.launch(this, TroubleshootingFlow.TIMEOUT)
            }
            dialog?.show(supportFragmentManager.beginTransaction(), "")
            return
        }

        // Without a timeout, the dialog follows the permission status. REQUEST_UPDATE asks for the
        // permission again, CHANGE_SETTINGS sends the user to the app's system settings page, and
        // any other status, null included, dismisses the current dialog and clears the field.
        dialog = when (viewModel.state.permissionStatus) {
            PermissionStatus.REQUEST_UPDATE -> {
                CancellationDialog(this, DialogConfigs.Permission(), analytics).apply {
                    onConfirm = { requestCameraPermission() }
                    show(supportFragmentManager.beginTransaction(), "")
                }
            }
            PermissionStatus.CHANGE_SETTINGS -> {
                CancellationDialog(this, DialogConfigs.Settings(), analytics).apply {
                    onConfirm = {
                        AppLog.d("Showing App Settings view")
                        val intent = Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + this@InstructionsActivity.packageName)
                        ).apply {
                            // The settings page opens in its own task and is kept out of the back
                            // stack and out of the recents list.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        }
                        this@InstructionsActivity.startActivity(intent)
                    }
                    show(supportFragmentManager.beginTransaction(), "")
                }
            }
            else -> {
                dialog?.dismiss()
                null
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val map = HashMap<String, Any?>()
        // The chat is always saved. The permission status is stored only when set, which matches
        // the null-tolerant read in onCreate.
        map["chat"] = viewModel.chatSession.save()
        viewModel.permissionStatus?.let {
            map["permissionStatus"] = it
        }
        outState.putSerializable("vm", map)
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0) {
            // An empty result array, as from an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                viewModel.startSession()
            } else {
                // A rationale flag of true means the user declined but can be asked again, so the
                // status becomes REQUEST_UPDATE. Otherwise the system will not show the prompt, so
                // the user is sent to the settings page through CHANGE_SETTINGS. refreshDialogs
                // reads the status from viewModel.state, so updateState follows the change.
                viewModel.permissionStatus = when (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                    true -> PermissionStatus.REQUEST_UPDATE
                    else -> PermissionStatus.CHANGE_SETTINGS
                }
                viewModel.updateState()
            }
        }
    }
}
