/*
 * Runs a questionnaire screen driven by PcpViewModel. onCreate builds the view model from
 * AppContainer, restores its serialized state and adds a QuestionnaireFragment tagged "PCP". The
 * fragment's providers read the view model state each time they are called. While resumed, the
 * activity is the view model's listener. updateUi turns the state into the loader animation, a
 * result or completion dialog, and error dialogs. Retry buttons clear pcpError and call update,
 * and the support paths go through moveToSupportPage.
 */
package io.healthy.dip.pcp

import android.os.Bundle
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.dip.questionnaire.QuestionnaireFragment
import unnamed.Analytics
import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.CancellationDialog
import unnamed.DialogConfig
import unnamed.DialogConfigs
import unnamed.PcpViewListener
import unnamed.PcpViewModel
import unnamed.cancelAndHide
import unnamed.containsFragment
import unnamed.playAndShow
import unnamed.showSupport

class PcpActivity : BaseSecuredActivity(), PcpViewListener {

    /** The view model field */
    lateinit var viewModel: PcpViewModel

    /** The lottie animation view field */
    private lateinit var loaderLottie: LottieAnimationView

    /** The animation layout field */
    private lateinit var animationLayout: FrameLayout

    /** The analytics field */
    override lateinit var analytics: Analytics

    /** The alert shown field */
    private var alertShown = false

    /** The alert dialog field */
    private var alertDialog: CancellationDialog? = null

    companion object {

        /**
         * Clears pcpError and calls update before opening support, so a later updateUi does not
         * show a dialog for the same error again.
         */
        private fun moveToSupportPage(activity: PcpActivity): Unit {
            AppLog.info("Moving to support page")
            with(activity.viewModel) {
                pcpError = null
                update()
            }
            activity.showSupport()
        }
    }

    /**
     * Show questionnaire
     */
    private fun showQuestionnaire() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragmentContainer, QuestionnaireFragment().also {
            // Each provider reads state when called, and the !! throws if questionnaireRepository
            // or questionnaireResult is still null at that moment.
            it.metaDataProvider = { viewModel.state.questionnaireRepository!! }
            it.questionnaireProvider = { viewModel.state.questionnaireResult!! }
            // Back from the questionnaire closes the whole activity.
            it.onBackCallback = { finish() }
        }, "PCP")
        // Commits only when the transaction holds an operation.
        if (!transaction.isEmpty) {
            transaction.commit()
        }
    }

    /**
     * Show alert
     */
    private fun showAlert(config: DialogConfig, configurator: CancellationDialog.() -> Unit): CancellationDialog {
        // The configurator sets onConfirm and onCancel before show, so no button is live without
        // its handler; the dialog is returned for the caller to keep in alertDialog.
        val dialog = CancellationDialog(this, config, analytics)
        configurator.invoke(dialog)
        dialog.show(supportFragmentManager.beginTransaction(), "")
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val injector = AppContainer.component
        // The view model and analytics are set before super.onCreate, like the other activities
        // built on AppContainer.
        viewModel = PcpViewModel(
            context = injector.context,
            sharedPrefs = injector.preferencesProvider.get(),
            jsonFileStore = injector.jsonFileStore,
            pcpRepository = injector.questionnaireServiceProvider.get(),
            analytics = injector.analytics)
        analytics = injector.analytics
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pcp)
        loaderLottie = findViewById(R.id.loaderLottie)
        animationLayout = findViewById(R.id.animationLayout)
        if (savedInstanceState != null) {
            // Reads the "vm" key written in onSaveInstanceState, only when the activity is
            // recreated.
            savedInstanceState.getSerializable("vm")?.let { serializable ->
                viewModel.restore(serializable)
            }
        }
        // callingActivity is non-null only when this activity was started for a result, which
        // decides whether PCP_FINISHED returns RESULT_OK or shows a dialog.
        viewModel.calledForResult = callingActivity != null
        showQuestionnaire()
    }

    /**
     * Detach the listener, log the questionnaire time and close any open alert
     */
    override fun onPause() {
        // With the listener null, the view model has no activity to call while paused.
        viewModel.listener = null
        viewModel.analytics.logEvent(AnalyticsEvent.PCP_QUESTIONNAIRE_TIME)
        // Any open alert is dropped here; onResume's updateUi shows it again from state.
        alertDialog?.dismiss()
        alertDialog = null
        super.onPause()
    }

    /**
     * Attach the listener, refresh the UI and start timing the questionnaire
     */
    override fun onResume() {
        super.onResume()
        viewModel.listener = this
        updateUi()
        // The timer starts on each resume and is logged on each pause, so each visible stretch is
        // timed once.
        viewModel.analytics.startTimer(AnalyticsEvent.PCP_QUESTIONNAIRE_TIME, null)
    }

    /**
     * Save activity state
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The view model is stored before super so the key sits in the bundle the framework saves.
        outState.putSerializable("vm", viewModel.store())
        super.onSaveInstanceState(outState)
    }

    /**
     * Update UI
     */
    override fun updateUi() {
        /* check and handle questionnaire screen */
        if (!containsFragment("PCP")) {
            // Re-adds the fragment whenever no "PCP" fragment is attached.
            showQuestionnaire()
        }
        when (viewModel.state.loading) {
            // The loading flag alone decides whether the animation and its backdrop play or hide.
            true -> loaderLottie.playAndShow(backdropView = animationLayout)
            else -> loaderLottie.cancelAndHide(backdropView = animationLayout)
        }
        when (viewModel.state.pcpState) {
            PcpState.PCP_FINISHED -> {
                when (viewModel.calledForResult) {
                    true -> {
                        // For a result, finishing is the whole completion; the caller receives
                        // RESULT_OK.
                        setResult(RESULT_OK)
                        finish()
                    }
                    else -> {
                        /* show completion dialog */
                        alertDialog = CancellationDialog(this, DialogConfigs.PcpFinished(), analytics).also { dialog ->
                            dialog.onConfirm = {
                                dialog.dismiss()
                                moveToSupportPage(this@PcpActivity)
                            }
                            dialog.show(supportFragmentManager, "")
                        }
                    }
                }
            }
            else -> when (viewModel.state.pcpError) {
                PcpError.OpenFailure -> {
                    // alertShown starts false for each instance and is not saved; the first
                    // failure shows a support-only dialog and sets it, and later failures show the
                    // retry variant with a support cancel.
                    when (alertShown) {
                        true -> alertDialog = showAlert(DialogConfigs.OpenFailureRetry()) {
                            onConfirm = {
                                viewModel.pcpError = null
                                viewModel.update()
                            }
                            onCancel = {
                                moveToSupportPage(this@PcpActivity)
                            }
                        }
                        else -> {
                            alertShown = true
                            alertDialog = showAlert(DialogConfigs.OpenFailure()) {
                                onConfirm = {
                                    moveToSupportPage(this@PcpActivity)
                                }
                            }
                        }
                    }
                }
                // These two errors share one path, and alertShown is shared with OpenFailure, so
                // an OpenFailure followed by a RequestFailure goes straight to
                // RequestFailureRetry.
                PcpError.ResponseFailure,
                PcpError.RequestFailure -> {
                    when (alertShown) {
                        true -> alertDialog = showAlert(DialogConfigs.RequestFailureRetry()) {
                            onConfirm = {
                                viewModel.pcpError = null
                                viewModel.update()
                            }
                            onCancel = {
                                moveToSupportPage(this@PcpActivity)
                            }
                        }
                        else -> {
                            alertShown = true
                            alertDialog = showAlert(DialogConfigs.RequestFailure()) {
                                onConfirm = {
                                    moveToSupportPage(this@PcpActivity)
                                }
                            }
                        }
                    }
                }
                PcpError.InvalidQuestionnaire -> {
                    // Invalid questionnaires get no retry, whatever alertShown holds.
                    alertDialog = showAlert(DialogConfigs.InvalidQuestionnaire()) {
                        onConfirm = {
                            moveToSupportPage(this@PcpActivity)
                        }
                    }
                }
                else -> {
                    // With no known error, any open dialog is closed and forgotten.
                    alertDialog?.dismiss()
                    alertDialog = null
                }
            }
        }
    }
}
