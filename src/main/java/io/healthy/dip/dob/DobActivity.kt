/*
 * Runs the date-of-birth verification flow in a ViewFlipper that holds a chat container and a DOB
 * container. onCreate builds the DobViewModel and restores its saved snapshot, then shows the
 * fragment for state.entry. Between onStart and onStop the activity is the view model's listener,
 * so view-model callbacks such as updateContainerVisibility and onVerified only arrive while it is
 * started. On each switch, updateContainerVisibility flips the visible container and hands off the
 * chat and verification analytics timers. Back presses either open a cancellation dialog (chat
 * entry) or step the view model back.
 */
package io.healthy.dip.dob

import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ViewFlipper
import androidx.fragment.app.commit
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import unnamed.Analytics
import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.ChatFragment.ChatFragmentListener
import unnamed.ChatSession
import unnamed.DialogConfigs
import unnamed.DobEventListener
import unnamed.DobValidationFragment
import unnamed.DobViewModel
import unnamed.FragmentStateChecker
import unnamed.ScreenPolicies
import unnamed.ScreenPolicy
import unnamed.restartFlow

/**
 *  Displays the DOB verification screen/chat dialog
 */

class DobActivity : BaseSecuredActivity(), DobEventListener, ChatFragmentListener {

    private lateinit var viewModel: DobViewModel
    private lateinit var analytics: Analytics

    /**
     * Kept so onPause can dismiss an open dialog. It is nulled on cancel or pause, but not on
     * confirm.
     */
    private var dialog: CancellationDialog? = null
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var chatContainer: FrameLayout
    private lateinit var dobContainer: FrameLayout
    companion object {
        const val DOB_FRAGMENT_TAG = "DOB"
        const val CHAT_FRAGMENT_TAG = "CHAT"

    }

    override val screenPolicy: ScreenPolicy get() = ScreenPolicies

    fun showChatFragment() {
        supportFragmentManager.commit {
            replace(R.id.chatContainer, ChatFragment(), CHAT_FRAGMENT_TAG)
        }
    }

    fun showDobFragment() {
        supportFragmentManager.commit {
            replace(R.id.dobContainer, DobValidationFragment(), DOB_FRAGMENT_TAG)
        }
    }

    fun getAnalytics(): Analytics = analytics
    fun getViewModel(): DobViewModel = viewModel

    /**
     * Confirm restarts the whole flow. Cancel clears the stored reference before dismissing, so
     * onPause won't dismiss it again.
     */
    override fun showChatDialog() {
        val params = DialogConfigs.Params()
        val dialog = CancellationDialog(this, params, getAnalytics()).apply {
            onConfirm = { this@DobActivity.restartFlow() }
            onCancel = {
                this@DobActivity.dialog = null
                this.dismiss()
            }
        }.also {
            it.show(supportFragmentManager.beginTransaction(), "")
        }
        this.dialog = dialog
    }

    /**
     * In chat, back always asks for cancellation. In the DOB step, the view model decides where
     * back leads.
     */
    override fun onBackPressed() {
        if (viewModel.state.entry == DobFlowConfig.EntryPoint.CHAT)
            showChatDialog()
        else {
            viewModel.goBack()
        }
    }

    /**
     * The !! throws if the state holds no chat session.
     */
    override val chatSession: ChatSession get() = viewModel.state.chatSession!!

    /**
     * The view model and analytics are assigned before super.onCreate, which restores saved
     * fragments. Any restored fragment reading these lateinit fields through the getters would
     * otherwise throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        with(AppContainer.component) {
            viewModel = DobViewModel(
                modelProvider.get(),
                appInfoProvider.get(),
                analyticsProvider.get(),
                chatTracker(),
                dobRepository,
            )
            this@DobActivity.analytics = analyticsProvider.get()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dob)
        viewFlipper = findViewById(R.id.viewFlipper)
        chatContainer = findViewById(R.id.chatContainer)
        dobContainer = findViewById(R.id.dobContainer)
        // Reads the snapshot stored under "vm" in onSaveInstanceState. On a fresh start, the view
        // model keeps its initial state.
        savedInstanceState?.let { it ->
            it.getSerializable("vm")?.also {
                viewModel.restore(it)
            }
        }
        // The flipper begins on its first child. For DOB entry, showNext moves it on, the same
        // step updateContainerVisibility takes to reach the DOB container.
        when (getViewModel().state.entry) {
            DobFlowConfig.EntryPoint.DOB -> {
                showDobFragment()
                viewFlipper.showNext()
            }
            DobFlowConfig.EntryPoint.CHAT -> {
                showChatFragment()
            }
        }
    }

    override fun onPause() {
        dialog?.dismiss()
        dialog = null
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same "vm" key that onCreate reads back.
        outState.putSerializable("vm", viewModel.snapshot())
        super.onSaveInstanceState(outState)
    }

    /**
     * A timer is started for whichever step is current: DOB_CHAT_TIME in chat,
     * DOB_VERIFICATION_TIME otherwise.
     */
    override fun onStart() {
        super.onStart()
        viewModel.listener = this
        updateContainerVisibility()
        if (getViewModel().state.entry == DobFlowConfig.EntryPoint.CHAT) {
            getAnalytics().startTimer(AnalyticsEvent.DOB_CHAT_TIME, null)
        } else {
            getAnalytics().startTimer(AnalyticsEvent.DOB_VERIFICATION_TIME, null)
        }
    }

    override fun onStop() {
        viewModel.listener = null
        // Only the chat timer is tracked on stop.
        if (getViewModel().state.entry == DobFlowConfig.EntryPoint.CHAT) {
            getAnalytics().track(AnalyticsEvent.DOB_CHAT_TIME)
        }
        super.onStop()
    }

    override fun onVerified() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Example: when the entry changes from CHAT to DOB while chat is showing, the DOB fragment is
     * committed if allowed. The flipper then slides the DOB container in, and chat time is tracked
     * before verification timing starts.
     */
    override fun updateContainerVisibility() {
        when (viewModel.state.entry) {
            DobFlowConfig.EntryPoint.CHAT -> {
                // The fragment commit is gated by FragmentStateChecker for the chat tag. The
                // flipper still switches even when the commit is skipped.
                if (FragmentStateChecker.isSafeToCommit(this, CHAT_FRAGMENT_TAG)) {
                    showChatFragment()
                }
                // Comparing container ids keeps repeated calls from flipping again or restarting
                // the timer.
                if (viewFlipper.currentView.id != chatContainer.id) {
                    viewFlipper.inAnimation = null
                    viewFlipper.outAnimation = AnimationUtils.loadAnimation(viewFlipper.context, R.anim.slide_out_right)
                    viewFlipper.showPrevious()
                    getAnalytics().startTimer(AnalyticsEvent.DOB_CHAT_TIME, null)
                }
            }
            DobFlowConfig.EntryPoint.DOB -> {
                if (FragmentStateChecker.isSafeToCommit(this, DOB_FRAGMENT_TAG)) {
                    showDobFragment()
                }
                if (viewFlipper.currentView.id != dobContainer.id) {
                    // Only the incoming DOB view animates. In the chat branch, only the outgoing
                    // view does.
                    viewFlipper.outAnimation = null
                    viewFlipper.inAnimation = AnimationUtils.loadAnimation(viewFlipper.context, R.anim.slide_in_left)
                    viewFlipper.showNext()
                    getAnalytics().track(AnalyticsEvent.DOB_CHAT_TIME)
                    getAnalytics().startTimer(AnalyticsEvent.DOB_VERIFICATION_TIME, null)
                }
            }
        }
    }
}
