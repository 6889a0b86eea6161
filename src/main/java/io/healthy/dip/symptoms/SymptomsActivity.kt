/*
 * Hosts the symptoms step, which shows a questionnaire and later a chat, driven by a
 * SymptomsViewModel that calls back through StateChangeListener and ChatFragmentListener. onCreate
 * builds the view model by hand from AppContainer providers and restores its serialized state. It
 * then shows the fragment for the current mode inside a ViewFlipper that holds the chat container.
 * The view model listens only between onResume and onPause, and each updateState call re-adds a
 * missing fragment, flips to the chat and maps the state's send error to a CancellationDialog. One
 * dialog at a time is tracked in messageDialog, which is dismissed on pause.
 */
package io.healthy.dip.symptoms

import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ViewFlipper
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.dip.questionnaire.QuestionnaireFragment
import java.util.Objects
import unnamed.Analytics
import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.AppModuleProviders
import unnamed.CancellationDialog
import unnamed.CardDetectedAction
import unnamed.ChatFragment
import unnamed.ChatSession
import unnamed.DialogConfig
import unnamed.DialogConfigs
import unnamed.InAppReviewPresenter
import unnamed.CurrentOrder
import unnamed.ScreenPolicies
import unnamed.ScreenPolicy
import unnamed.StateChangeListener
import unnamed.SymptomsViewModel
import unnamed.isFragmentMissing
import unnamed.restartFlow
import unnamed.sendEvent

class SymptomsActivity : BaseSecuredActivity(), StateChangeListener, ChatFragment.ChatFragmentListener {

    lateinit var viewModel: SymptomsViewModel
    lateinit var analytics: Analytics

    /**
     * Holds the dialog currently shown, so that the next dialog or onPause can dismiss it.
     */
    var messageDialog: CancellationDialog? = null
    lateinit var viewFlipper: ViewFlipper
    lateinit var chatContainer: FrameLayout
    lateinit var inAppReviewPresenter: InAppReviewPresenter

    override val screenPolicy: ScreenPolicy get() = ScreenPolicies.SYMPTOMS

    override fun onCreate(savedInstanceState: Bundle?) {
        val component = AppContainer.appComponent
        val model = component.modelProvider.get()
        val appModuleDependency = AppModuleProviders.provide(component.appModule)
        val questionnaireRepository = component.questionnaireRepositoryProvider.get()
        val symptomsService = component.symptomsServiceProvider.get()
        val preferences = component.preferencesProvider.get()
        val analyticsService = component.analyticsProvider.get()
        val symptomsRepository = component.symptomsRepository()
        val orderManager = component.orderManagerProvider.get()
        Objects.requireNonNull(component.appModule)
        // The view model is built here instead of being injected, and it has no listener until
        // onResume sets one.
        viewModel = SymptomsViewModel(
            model,
            appModuleDependency,
            questionnaireRepository,
            symptomsService,
            preferences,
            analyticsService,
            symptomsRepository,
            orderManager,
            null
        )
        analytics = component.analyticsProvider.get()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_symptoms)

        viewFlipper = findViewById(R.id.viewFlipper)
        chatContainer = findViewById(R.id.chatContainer)

        // Restoring before the mode check below lets a recreated activity reopen in chat mode if
        // it was there; the bundle holds what getState returned in onSaveInstanceState.
        savedInstanceState?.getSerializable(KEY_VIEW_MODEL)?.let { state ->
            viewModel.setState(state)
        }

        when (viewModel.currentState.mode) {
            State.Mode.QUESTIONNAIRE -> showQuestionnaire()
            State.Mode.CHAT -> {
                showChat()
                // One showNext from the initial child reaches the chat container; here it happens
                // without the slide-out animation that updateState sets.
                viewFlipper.showNext()
            }
        }

        inAppReviewPresenter = InAppReviewPresenter(this)
    }

    override fun onResume() {
        super.onResume()
        // The listener is attached only while resumed, and updateState runs at once so that
        // changes made while paused are applied on return.
        viewModel.listener = this
        updateState()
        analytics.logScreenView(currentEvent, null)
    }

    override fun onPause() {
        // Dismissing here keeps a dialog from outliving the visible activity; updateState in
        // onResume shows it again if the current error still calls for it.
        viewModel.listener = null
        messageDialog?.dismiss()
        messageDialog = null
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        analytics.logEvent(currentEvent)
    }

    override fun onStop() {
        viewModel.listener = null
        analytics.logEvent(currentEvent)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val state = viewModel.getState()
        outState.putSerializable(KEY_VIEW_MODEL, state)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs from onResume and, as the StateChangeListener override, whenever the view model reports
     * a change, so each branch checks before it adds a fragment or flips the view.
     */
    override fun updateState() {
        val state: State = viewModel.currentState
        when (state.mode) {
            State.Mode.QUESTIONNAIRE -> {
                // re-add the questionnaire only if it is missing
                if (isFragmentMissing(FRG_QUESTIONNAIRE)) {
                    showQuestionnaire()
                }
            }

            State.Mode.CHAT -> {
                // re-add the chat only if it is missing
                if (isFragmentMissing(FRG_CHAT)) {
                    showChat()
                }

                // show correct screen
                if (viewFlipper.currentView.id != chatContainer.id) {
                    with(viewFlipper) {
                        inAnimation = null
                        outAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
                        showNext()
                        analytics.logEvent(AnalyticsEvent.ACTIVITY_SYMPTOMS_QUESTIONNAIRE)
                        analytics.logScreenView(AnalyticsEvent.ACTIVITY_SYMPTOMS_CHAT, null)
                    }
                }
                analytics.logEvent(AnalyticsEvent.ACTIVITY_SYMPTOMS_QUESTIONNAIRE)
                analytics.logScreenView(AnalyticsEvent.ACTIVITY_SYMPTOMS_CHAT, null)

                when (state.error) {
                    State.SendError.NO_NETWORK    -> showProgressRetryDialog(DialogConfigs.NoNetwork(), null)
                    State.SendError.UPLOAD_ERROR  -> showProgressRetryDialog(
                        DialogConfigs.UploadError(),
                        null
                    )
                    // Only the general error gives the dialog a cancel action, which restarts the
                    // flow; the network and upload errors pass no cancel action.
                    State.SendError.OTHER_ERROR   -> showProgressRetryDialog(DialogConfigs.GeneralError()) {
                        restartFlow()
                    }
                    State.SendError.CARD_DETECTED -> {
                        val config = DialogConfigs.CardDetected()

                        messageDialog?.dismiss()
                        val dialog = CancellationDialog(this, config, analytics).apply {
                            // The card-detected dialog offers no retry, because its confirm runs
                            // CardDetectedAction instead of resending.
                            onConfirm = CardDetectedAction(this@SymptomsActivity)
                        }
                        messageDialog = dialog
                        dialog.show(supportFragmentManager, "")
                    }
                    else                          -> {
                        // With no send error, any tracked dialog is closed except a cancel
                        // confirmation, so a state change does not close a confirmation the user
                        // still has open.
                        when (messageDialog?.config) {
                            is DialogConfigs.CancelConfirmation -> { // keep the cancel confirmation open
                            }
                            else -> {
                                messageDialog?.dismiss()
                                messageDialog = null
                            }
                        }

                    }
                }
            }
        }
    }

    fun showQuestionnaire() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.fragmentContainer,
            QuestionnaireFragment().apply {
                // Both providers read the view model each time they are called, and the !! throws
                // if metaData or questionnaire is null at that moment.
                metaDataProvider = { this@SymptomsActivity.viewModel.currentState.metaData!! }
                questionnaireProvider = { this@SymptomsActivity.viewModel.currentState.questionnaire!! }
                onBackCallback = { finish() }
            },
            FRG_QUESTIONNAIRE
        )
        if (!transaction.isEmpty) {
            transaction.commit()
        }
    }

    fun showChat() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.chatContainer,
            ChatFragment(),
            FRG_CHAT
        )
        if (!transaction.isEmpty) {
            transaction.commit()
        }
    }

    fun showProgressRetryDialog(config: DialogConfig, dismissAction: (() -> Unit)?) {
        messageDialog?.dismiss()
        val dialog = CancellationDialog(this, config,
            analytics
        ).apply {
            // Retry sends the retry event on the chat, clears the error and republishes, so the
            // next updateState takes the no-error branch and closes this dialog.
            onConfirm = {
                val vm = this@SymptomsActivity.viewModel
                vm.chat.sendEvent("SYMPTOMS_SENDING_RETRY_EVENT")
                vm.error = null
                vm.publishState()
            }
            onCancel = dismissAction
        }
        messageDialog = dialog
        dialog.show(supportFragmentManager.beginTransaction(), "")
    }

    fun showCancelDialog() {
        val dialog = CancellationDialog(this, DialogConfigs.CancelConfirmation(), analytics).apply {
            // Only an order in PENDING_DIAGNOSIS is cancelled through the view model; with any
            // other status or no current order, the flow exits through the listener, which is this
            // activity while it is resumed and restarts the flow.
            onConfirm = {
                val vm = this@SymptomsActivity.viewModel
                AppLog.debug("Canceling")
                if (vm.orderManager.currentOrder?.status == CurrentOrder.ExamStatus.PENDING_DIAGNOSIS) {
                    vm.cancelOrder()
                } else {
                    vm.listener?.onFlowExit()
                }
            }
        }
        messageDialog = dialog
        dialog.show(supportFragmentManager.beginTransaction(), "")
    }

    /**
     * Read in onResume, onStart and onStop, so each of them reports the mode at the moment it
     * runs.
     */
    val currentEvent: AnalyticsEvent
        get() = when (viewModel.currentState.mode) {
            State.Mode.CHAT -> AnalyticsEvent.ACTIVITY_SYMPTOMS_CHAT
            State.Mode.QUESTIONNAIRE -> AnalyticsEvent.ACTIVITY_SYMPTOMS_QUESTIONNAIRE
        }

    override fun onBackPressed() {
        // In chat, Back asks for confirmation instead of leaving; in the questionnaire it keeps
        // the default behaviour.
        if (viewModel.currentState.mode == State.Mode.CHAT) {
            showCancelDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun adviseScreen() {
        inAppReviewPresenter.requestReview()
    }

    /**
     * The !! throws when the state holds no chat, so the chat fragment may read this only while
     * the state has one.
     */
    override val chatSession: ChatSession
        get() = viewModel.currentState.chat!!

    override fun finishFlow(keepOrderUuid: Boolean) {
        restartFlow(true, keepOrderUuid)
    }

    override fun onFlowExit() {
        restartFlow()
    }

    override fun onCancelRequested() = showCancelDialog()

    companion object {
        private const val FRG_QUESTIONNAIRE = "QUESTIONNAIRE"
        private const val FRG_CHAT = "CHAT"
        private const val KEY_VIEW_MODEL = "vm"
    }
}
