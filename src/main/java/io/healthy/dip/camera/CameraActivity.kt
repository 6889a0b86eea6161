/*
 * Feeds CameraDevice frames into CameraViewModel and shows the view model's feedback. All of this
 * runs between onResume and onPause: onResume attaches the listener, starts the session, schedules
 * a timer that closes the screen when the remaining session time runs out, and opens the camera.
 * onPause undoes these steps.
 */
package io.healthy.dip.camera

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import io.healthy.core.algo.AlgoRunner
import io.healthy.core.algo.FrameFeedback
import io.healthy.dip.R
import io.healthy.dip.analysis.AnalysisActivity
import io.healthy.dip.base.BaseSecuredActivity
import unnamed.Analytics
import unnamed.AppContainer
import unnamed.AppUtils.getRemainingTimeMillis
import unnamed.CancellationDialog
import unnamed.DialogConfigs
import unnamed.Monitor
import unnamed.OpenCameraFailure
import unnamed.SessionInfo

/**
 * The camera screen: the preview, and the scanner's advice until the stick and the colour board
 * are found; then the analysis screen. When the scan session's window runs out first, the screen
 * closes and the instructions screen behind it ends the session.
 */
class CameraActivity : BaseSecuredActivity(), CameraViewModel.Listener {
    lateinit var viewModel: CameraViewModel
    private lateinit var analytics: Analytics
    private lateinit var preferences: SessionInfo
    /**
     * One timer for this screen; onPause cancels it and onResume schedules it again from the
     * remaining time.
     */
    private val timer = AppContainer.component.timer()
    private val camera = CameraDevice()
    private lateinit var title: TextView
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        val component = AppContainer.component
        analytics = component.analytics
        preferences = component.preferencesProvider.get()
        viewModel = CameraViewModel(
            component.application, component.modelProvider.get(), preferences,
            component.orderManagerProvider.get(), AlgoRunner(component.serializerProvider.get()),
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_activity)
        title = findViewById(R.id.feedbackTitle)
        message = findViewById(R.id.feedbackMessage)
    }

    override fun onResume() {
        super.onResume()
        viewModel.listener = this
        // start() returns early when a session already exists, so resuming continues the current
        // scan.
        viewModel.start()
        // For example, with 90 seconds left in the session window, the screen finishes after 90
        // seconds unless it is paused first.
        timer.schedule(preferences.getRemainingTimeMillis(), Runnable { finish() })
        // Frames go straight to viewModel.onFrame. A failed open is reported to Monitor and closes
        // the screen.
        if (!camera.open(findViewById<ImageView>(R.id.cameraPreview), viewModel::onFrame)) {
            Monitor.e(OpenCameraFailure("The camera could not be opened", javaClass.simpleName))
            finish()
        }
    }

    override fun onPause() {
        timer.cancel()
        camera.close()
        viewModel.listener = null
        super.onPause()
    }

    override fun onBackPressed() {
        CancellationDialog(this, DialogConfigs.Primary(), analytics).apply {
            // Confirming hands over to CameraRestartAction for this activity.
            onConfirm = { CameraRestartAction(this@CameraActivity).invoke() }
        }.show(supportFragmentManager, "")
    }

    override fun onFeedback(feedback: FrameFeedback?) {
        // A null feedback means the last frame showed the stick and the board.
        title.text = feedback?.let { getString(it.titleResId) } ?: getString(R.string.camera_found_title)
        message.text = feedback?.let { getString(it.messageResId) } ?: getString(R.string.camera_found_message)
    }

    override fun onScanFinished() {
        // Closed before leaving, so no frames reach the view model after the last one was kept.
        camera.close()
        startActivity(Intent(this, AnalysisActivity::class.java))
        finish()
    }
}
