/*
 * Hosts ChatFragment and a notice bar driven by AnalysisViewModel's state. The view model is built
 * in onCreate from the app container, and onStart and onStop attach and detach this activity as
 * its AnalysisView, so onStateChanged reaches the screen only while it is started. onStateChanged
 * picks one notice from the error code or the pending consent. The ChatFragmentListener callbacks
 * open the next screens, and the PCP screen's activity result goes back to the view model.
 */
package io.healthy.dip.analysis

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.commit
import io.healthy.dip.R
import io.healthy.dip.analysis.AnalysisResult.ErrorCode
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.dip.camera.CameraActivity
import io.healthy.dip.eligibility.EligibilityActivity
import io.healthy.dip.eligibility.EligibilityState.EligibilityRoute
import io.healthy.dip.pcp.PcpActivity
import io.healthy.dip.results.ResultsActivity
import io.healthy.dip.symptoms.SymptomsActivity
import unnamed.AnalysisView
import unnamed.AnalysisViewModel
import unnamed.AppContainer
import unnamed.AppScopes
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.ChatSession
import unnamed.DialogConfigs
import unnamed.NextFlowRepository
import unnamed.StoreLocatorRepository
import unnamed.restartFlow

/**
 * The analysis screen: the chat that asks for the kit id while the exam is read and sent, the
 * errors and the consent step it raises, and the hand-over to the screen the chat leads to.
 */
class AnalysisActivity : BaseSecuredActivity(), AnalysisView, ChatFragment.ChatFragmentListener {
    lateinit var viewModel: AnalysisViewModel
    private lateinit var notice: View
    private lateinit var noticeMessage: TextView
    private lateinit var noticeAction: Button
    private lateinit var links: View

    /**
     * Read from the view model on every access, so it is valid only once onCreate has assigned
     * viewModel.
     */
    override val chatSession: ChatSession get() = viewModel.state.chatSession

    override fun onCreate(savedInstanceState: Bundle?) {
        val component = AppContainer.component
        val server = component.serverProvider.get()
        viewModel = AnalysisViewModel(
            component.modelProvider.get(), component.preferencesProvider.get(), component.appInfoProvider.get(),
            component.timer(), component.orderManagerProvider.get(), NextFlowRepository(server),
            component.questionnaireRepositoryProvider.get(), StoreLocatorRepository(server), component.doctorsNoteRepositoryProvider.get(),
            AppScopes.scope, component.analytics, component.chatTracker(), component.flowInitializationManager,
        )
        // viewModel exists before super.onCreate, which is where the fragment manager restores
        // ChatFragment after a recreation.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.analysis_activity)
        notice = findViewById(R.id.notice)
        noticeMessage = findViewById(R.id.noticeMessage)
        noticeAction = findViewById(R.id.noticeAction)
        links = findViewById(R.id.consentLinks)
        // Added on a first creation only; after a recreation the fragment manager restores the
        // tagged ChatFragment, and adding it again would stack a second chat.
        if (savedInstanceState == null) supportFragmentManager.commit { add(R.id.container, ChatFragment(), "CHAT") }
    }

    override fun onStart() {
        super.onStart()
        viewModel.analysisView = this
        // Draws the current state at once instead of waiting for the next change.
        onStateChanged()
    }

    override fun onStop() {
        // Detached before stopping, so the view model has no view to update while the screen is
        // stopped.
        viewModel.analysisView = null
        super.onStop()
    }

    override fun onBackPressed() {
        CancellationDialog(this, DialogConfigs.Primary(), AppContainer.component.analytics).apply {
            // Confirming restarts the whole flow; dismissing the dialog leaves the chat as it was.
            onConfirm = { restartFlow() }
        }.show(supportFragmentManager, "")
    }

    override fun onStateChanged() {
        val state = viewModel.state
        val error = state.errorCode
        // For example, with error SENDING_NETWORK and a pending consent, the notice shows with the
        // retry action and the consent links stay hidden, because an error takes the notice over.
        notice.visibility = if (error != null || state.consent != null) View.VISIBLE else View.GONE
        links.visibility = if (error == null && state.consent != null) View.VISIBLE else View.GONE
        // Branches are tried in order, so the kit id error beats every other error, and any error
        // beats the consent.
        when {
            error == ErrorCode.INVALID_ID_NUMBER -> show(R.string.analysis_error_kit_id, null) {}
            // error!! holds here because null is not a member of SENDING_ERRORS.
            error in SENDING_ERRORS -> show(messageOf(error!!), R.string.analysis_retry) { viewModel.retrySending() }
            // Errors whose enum name starts with BOUNDARY send the user back to the camera for a
            // new scan and close this screen.
            error != null && error.name.startsWith("BOUNDARY") -> show(messageOf(error), R.string.analysis_scan_again) {
                startActivity(Intent(this, CameraActivity::class.java))
                finish()
            }
            error != null -> show(messageOf(error), R.string.analysis_restart) { restartFlow() }
            state.consent != null -> {
                show(R.string.analysis_consent_message, R.string.analysis_consent_accept) { onEligibilityDone() }
                // The listeners are set again on every state change, so they open the URLs of the
                // latest state.
                findViewById<View>(R.id.termsLink).setOnClickListener { open(state.termsUrl) }
                findViewById<View>(R.id.privacyLink).setOnClickListener { open(state.privacyUrl) }
            }
        }
    }

    /**
     * Finds a string named after the error, for example SENDING_NETWORK gives
     * analysis_error_sending_network, so every ErrorCode shown this way needs a string of that
     * name.
     */
    private fun messageOf(error: ErrorCode) = resources.getIdentifier("analysis_error_" + error.name.lowercase(), "string", packageName)

    private fun show(message: Int, action: Int?, onAction: () -> Unit) {
        noticeMessage.setText(message)
        // With no action the button is hidden. Its listener is still replaced on every call, so an
        // earlier notice's action cannot run.
        noticeAction.visibility = if (action == null) View.GONE else View.VISIBLE
        action?.let(noticeAction::setText)
        noticeAction.setOnClickListener { onAction() }
    }

    private fun open(url: String?) {
        // A null or empty URL does nothing; any other URL goes to whichever app handles
        // ACTION_VIEW.
        if (!url.isNullOrEmpty()) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // The symptoms and eligibility screens open over this one, so their back returns to this chat.
    override fun onSymptomsDone() = startActivity(Intent(this, SymptomsActivity::class.java))

    /**
     * Started for a result so that onActivityResult can report to the view model when the PCP
     * screen ends with RESULT_OK.
     */
    override fun onPcpDone() = startActivityForResult(Intent(this, PcpActivity::class.java), PCP_REQUEST)

    /** ONLINE when the init settings make the online doctor active (onlineDoctorActive), else BOOTS_IR. */
    override fun onEligibilityDone() {
        val online = AppContainer.component.modelProvider.get().state.scanFlowState.isOnlineDoctorActive
        // The route travels as its enum name in the "flow" extra: ONLINE when the scan flow state
        // has the online doctor active, else the other route.
        startActivity(Intent(this, EligibilityActivity::class.java).putExtra("flow", (if (online) EligibilityRoute.ONLINE else EligibilityRoute.BOOTS_IR).name))
    }

    override fun onResultsDone() {
        // The results screen replaces this one, so back from results does not return to the chat.
        startActivity(Intent(this, ResultsActivity::class.java))
        finish()
    }

    @Deprecated("The PCP screen reports back through its activity result.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A PCP screen that is cancelled or backed out of leaves the view model untouched.
        if (requestCode == PCP_REQUEST && resultCode == RESULT_OK) viewModel.onPcpFlowFinished()
    }

    private companion object {
        const val PCP_REQUEST = 1
        /**
         * The errors that offer a retry of the sending instead of a restart of the flow.
         */
        val SENDING_ERRORS = setOf(ErrorCode.SENDING_NETWORK, ErrorCode.SENDING_INFO, ErrorCode.SENDING_SUPPORT)
    }
}
