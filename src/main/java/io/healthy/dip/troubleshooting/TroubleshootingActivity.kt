/*
 * Hosts a chat-driven troubleshooting flow. onCreate builds the view model from the app container,
 * then either starts a new chat from the "FLOW" extra or restores chat state saved under "vm", and
 * adds the chat fragment only on first creation. The fragment reads its session through
 * chatSession. The view model calls back into this activity only between onStart and onStop. Back
 * presses and cancel clicks both open a confirmation dialog whose confirm action calls
 * restartFlow, and callers should start the screen with launch so the extra is set.
 */
package io.healthy.dip.troubleshooting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import java.io.Serializable
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.Analytics
import unnamed.AnalyticsEvent
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.ChatInputConfig
import unnamed.ChatSession
import unnamed.ChatState
import unnamed.ChatStoreFactory
import unnamed.DialogConfigs
import unnamed.ScreenPolicies
import unnamed.ScreenPolicy
import unnamed.TroubleshootingView
import unnamed.TroubleshootingViewModel
import unnamed.Utils
import unnamed.openSupportScreen
import unnamed.restartFlow

class TroubleshootingActivity : BaseSecuredActivity(), TroubleshootingView, ChatFragment.ChatFragmentListener {

    /**
     * Throws if the view model's chat holder has no session when this is read.
     */
    override val chatSession: ChatSession
        get() = viewModel.chatHolder.session!!

    /**
     * Set for each dialog shown and cleared in onPause, so onPause can dismiss the dialog that is
     * showing.
     */
    private var alertDialog: CancellationDialog? = null
    lateinit var viewModel: TroubleshootingViewModel
    private lateinit var analytics: Analytics
    override val screenPolicy: ScreenPolicy
        get() = ScreenPolicies.TroubleshootingFlowScreen

    override fun onCreate(savedInstanceState: Bundle?) {

        val component = AppContainer.component
        // Built before super.onCreate, so the view model already exists when the framework
        // recreates restored fragments during that call.
        viewModel = TroubleshootingViewModel(component.modelProvider.get(), component.appInfoProvider.get(), component.repositoryProvider.get(), component.analyticsProvider.get(), component.orderStoreProvider.get(), component.chatTracker(), ChatStoreFactory.create(component.appContext))
        analytics = component.analyticsProvider.get()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_troubleshooting)

        // The extra holds a TroubleshootingFlow name as written by launch. valueOf throws on an
        // unknown name, and a missing extra skips chat setup completely.
        intent.getStringExtra("FLOW")?.let { TroubleshootingFlow.valueOf(it) }?.also { flow ->

            val chatInputConfigJson = viewModel.appInfo.loadRawJson("chat_input_troubleshooting")
            // These params go into the chat input config: flowType is the enum name and
            // hasSingleKit comes from the client state.
            val params = mapOf("flowType" to flow.name, "hasSingleKit" to viewModel.model.state.clientState.singleKit)

            // The view model is made the chat's listener before initChat runs.
            viewModel.chat = ChatState(
                    ChatInputConfig(chatInputConfigJson, params, null),
                    viewModel.chatTracker, viewModel.analytics.eventSource, soundOn = viewModel.model.state.scanFlowState.isSoundOn
            ).also { chat -> chat.listener = viewModel }
            viewModel.initChat()
        }

        // On recreation, the chat built above from the intent is overwritten by the state stored
        // in onSaveInstanceState, and initChat runs a second time.
        savedInstanceState?.also { bundle ->

            @Suppress("UNCHECKED_CAST")
            (bundle.getSerializable("vm") as HashMap<String, *>?)
                    ?.let { it["chat"] as Serializable }
                    ?.also {

                        viewModel.chat.restore(it)
                        viewModel.initChat()
                    }
        }

        //add chat fragment, unless the framework restored it
        supportFragmentManager.beginTransaction().let { transaction ->

            if (savedInstanceState == null) transaction.add(R.id.fragmentsFrame, ChatFragment(), "CHAT")
            // After a restore nothing was added, so the empty transaction is dropped instead of
            // committed.
            if (!transaction.isEmpty)
                transaction.commit()
        }
    }

    private fun showCancelConfirmation() {

        // Each call creates a new dialog and replaces alertDialog. Confirming logs
        // ACTIVE_CANCELLATION with the source "From Troubleshooting" and restarts the flow,
        // finishing this activity.
        CancellationDialog(this, DialogConfigs.Config(), analytics).also { dialog ->

            alertDialog = dialog
            dialog.onConfirm = {

                AppLog.info("Handle alert positive click")
                analytics.logEvent(AnalyticsEvent.ACTIVE_CANCELLATION, arrayOf<Any>("From Troubleshooting"), true)
                restartFlow(finishCurrent = true)
            }
            dialog.show(supportFragmentManager.beginTransaction(), "")
        }
    }

    /**
     * Back never leaves directly; it always asks for cancellation confirmation first.
     */
    override fun onBackPressed() {

        showCancelConfirmation()
    }

    /**
     * The dialog is dismissed and dropped whenever the activity pauses, so it never stays open
     * across backgrounding or recreation.
     */
    override fun onPause() {
        alertDialog?.dismiss()
        alertDialog = null
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the chat's saved state is stored, inside a HashMap under "vm" with the key "chat".
        // onCreate reads back exactly this shape.
        super.onSaveInstanceState(outState.apply { putSerializable("vm", hashMapOf("chat" to viewModel.chat.saveState())) })
    }

    override fun onStart() {
        super.onStart()
        // Between onStop and the next onStart the listener is null, so view-model callbacks do not
        // reach a stopped activity.
        viewModel.listener = this
    }

    override fun onStop() {
        viewModel.listener = null
        super.onStop()
    }

    override fun onCancelClick() {
        showCancelConfirmation()
    }

    override fun onSupportClick() {
        openSupportScreen(midFlow = true)
    }

    /**
     * Finishing the flow restarts it and finishes this activity, the same as a confirmed cancel
     * but with no analytics event.
     */
    override fun onFlowCompleted() {
        restartFlow(finishCurrent = true)
    }

    companion object {
        /**
         * Puts the flow's enum name in the FLOW extra, which onCreate turns back into the enum. It
         * also plays a slide-up open animation.
         */
        fun launch(context: Activity, flow: TroubleshootingFlow) {

            context.startActivity(Intent(context, TroubleshootingActivity::class.java).putExtra("FLOW", flow.name))
            context.overridePendingTransition(R.anim.slide_up_open, R.anim.slide_close_to_bottom)
        }
    }
}
