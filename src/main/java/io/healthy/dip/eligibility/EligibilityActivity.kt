/*
 * Runs an eligibility step that switches between a scripted chat and a questionnaire, both driven
 * by one EligibilityViewModel built in onCreate. onCreate gives the view model its questionnaire
 * and chat sessions, sets the starting mode from the "flow" intent extra, restores mode and chat
 * from saved state, then attaches the fragment for the route. The activity is the view model's
 * listener only between onStart and onStop. In that window onFlush turns the ViewFlipper to match
 * the mode and moves analytics timing between the chat and questionnaire events.
 */
package io.healthy.dip.eligibility

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ViewFlipper
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.dip.eligibility.EligibilityState.EligibilityMode
import io.healthy.dip.eligibility.EligibilityState.EligibilityRoute
import io.healthy.dip.instruction.InstructionsActivity
import io.healthy.dip.questionnaire.QuestionnaireFragment
import io.healthy.dip.symptoms.SymptomsActivity
import io.healthy.urine.model.resetChatSound
import java.io.Serializable
import unnamed.AppContainer
import unnamed.AnalyticsEvent
import unnamed.Analytics
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.ChatInputConfig
import unnamed.ChatSession
import unnamed.ConfirmationFragment
import unnamed.DialogConfigs
import unnamed.EligibilityViewModel
import unnamed.QuestionnaireSession
import unnamed.ScreenPolicies
import unnamed.ScreenPolicy
import unnamed.ScriptedChatSession
import unnamed.SessionCallbacks
import unnamed.isFragmentMissing
import unnamed.restartFlow

class EligibilityActivity : BaseSecuredActivity(), SessionCallbacks, ChatFragment.ChatFragmentListener {

    /**
     * Built in onCreate before super.onCreate runs; most methods here read its state, so none may
     * run before onCreate.
     */
    lateinit var viewModel: EligibilityViewModel
    lateinit var analytics: Analytics

    /**
     * These three views are looked up after setContentView; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var questionnaireContainer: FrameLayout
    lateinit var chatContainer: FrameLayout
    lateinit var viewFlipper: ViewFlipper

    /**
     * Holds the open exit dialog so onPause can dismiss it; it is null when no dialog has been
     * shown since the last pause.
     */
    private var dialog: CancellationDialog? = null

    override val screenPolicy: ScreenPolicy
        get() = ScreenPolicies

    /**
     * The instructions screen starts only once the fade-out ends. The questionnaire is hidden
     * first so it does not flash back, and this activity is not finished.
     */
    override fun onBegin() {
        questionnaireContainer.startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.quest_fade_out).apply {
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {
                        questionnaireContainer.visibility = View.GONE
                        startActivity(Intent(this@EligibilityActivity, InstructionsActivity::class.java))
                        overridePendingTransition(R.anim.quest_hold, R.anim.quest_hold)
                    }
                    override fun onAnimationRepeat(animation: Animation?) {}
                })
            }
        )
    }

    /**
     * Each check compares the flipper's current child with the target container. A call when the
     * flipper already shows the right view does no animation and no analytics.
     */
    override fun onFlush() {
        when (viewModel.state.mode) {
            EligibilityMode.CHAT -> {
                // The tag matches the one used in showChatFragment, so a fragment already
                // attached, for example one restored by the framework, is kept.
                if (isFragmentMissing("CHAT")) {
                    showChatFragment()
                }
                if (viewFlipper.currentView.id != chatContainer.id) {
                    viewFlipper.apply {
                        // The chat appears without animation while the outgoing questionnaire
                        // fades out.
                        inAnimation = null
                        outAnimation = AnimationUtils.loadAnimation(context, R.anim.quest_fade_out)
                        showPrevious()
                    }
                    // Ends questionnaire timing and starts chat timing, so only one of the two is
                    // open at a time.
                    analytics.trackEnd(AnalyticsEvent.ACTIVITY_ELIGIBILITY_QUESTIONNAIRE, emptyArray<Any>())
                    analytics.track(getChatAnalyticsEvent(), null)
                }
            }
            EligibilityMode.QUESTIONNAIRE -> {
                if (isFragmentMissing("QUESTIONNAIRE")) {
                    showQuestionnaireFragment()
                }
                if (viewFlipper.currentView.id != questionnaireContainer.id) {
                    viewFlipper.apply {
                        // This is the mirror case: the questionnaire slides in and the chat leaves
                        // without animation.
                        outAnimation = null
                        inAnimation = AnimationUtils.loadAnimation(context, R.anim.quest_slide_in)
                        showNext()
                    }
                    analytics.trackEnd(getChatAnalyticsEvent(), emptyArray<Any>())
                    analytics.track(AnalyticsEvent.ACTIVITY_ELIGIBILITY_QUESTIONNAIRE, null)
                }
            }
        }
    }

    override fun onExitRequested() {
        showExitDialog()
    }

    /**
     * The confirmation sheet is added on top of the questionnaire, not in place of it, and goes on
     * the back stack so Back removes it.
     */
    override fun onNotEligible() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.quest_sheet_enter, R.anim.quest_sheet_exit)
        transaction.add(R.id.questionnaireContainer, ConfirmationFragment())
        transaction.addToBackStack(null)
        if (!transaction.isEmpty) {
            transaction.commit()
        }
    }

    /**
     * Throws NullPointerException if the state holds no session when the chat fragment asks for
     * it.
     */
    override val chatSession: ChatSession
        get() = viewModel.state.session!!

    override fun close() {
        finish()
    }

    /**
     * SymptomsActivity opens over this one, which is not finished.
     */
    override fun onEnd() {
        startActivity(Intent(this@EligibilityActivity, SymptomsActivity::class.java))
        overridePendingTransition(R.anim.quest_slide_in, R.anim.quest_hold)
    }

    override fun onFlowCancelled() {
        restartFlow()
    }

    /**
     * On confirm, the cancellation is tracked with a label picked from vm.flow: "Symptoms Intro
     * Chat" for BOOTS_IR, "Eligibility Chat" otherwise. The view model's listener is then told to
     * cancel. While the activity is stopped that listener is null, so only the analytics call
     * runs.
     */
    fun showExitDialog() {
        val cancellationDialog = CancellationDialog(this, DialogConfigs.Options(), analytics)
        dialog = cancellationDialog
        cancellationDialog.onConfirm = {
            val vm = viewModel
            val id = if (vm.flow == EligibilityRoute.BOOTS_IR) {
                "Symptoms Intro Chat"
            } else "Eligibility Chat"
            vm.analytics.trackEnd(AnalyticsEvent.ACTIVE_CANCELLATION, arrayOf<Any>(id), true)
            vm.listener?.onFlowCancelled()
        }
        cancellationDialog.show(supportFragmentManager.beginTransaction(), "")
    }

    fun showQuestionnaireFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.questionnaireContainer,
            QuestionnaireFragment().apply {
                // Read lazily on each call, so the fragment sees the latest state; throws if the
                // repository is null at that time.
                metaDataProvider = { viewModel.state.questionnaireRepository!! }
                questionnaireProvider = { viewModel.state.questionnaire!! }
                // On the ONLINE route, Back in the questionnaire returns to the chat by switching
                // mode and updating state. On any other route it asks the listener to close the
                // activity.
                onBackCallback = {
                    val vm = viewModel
                    if (vm.flow == EligibilityRoute.ONLINE) {
                        vm.mode = EligibilityMode.CHAT
                        vm.updateState()
                    } else vm.listener?.close()
                }
            },
            "QUESTIONNAIRE"
        )
        if (!transaction.isEmpty) {
            transaction.commit()
        }
    }

    /**
     * The "CHAT" tag is what onFlush checks through isFragmentMissing.
     */
    fun showChatFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.chatContainer, ChatFragment(), "CHAT")
        if (!transaction.isEmpty) {
            transaction.commit()
        }
    }

    /**
     * Picks the event from state.route: BOOTS_IR gives ACTIVITY_SYMPTOMS_INTRO_CHAT, anything
     * else, null included, gives ACTIVITY_ELIGIBILITY_CHAT.
     */
    fun getChatAnalyticsEvent(): AnalyticsEvent {
        return if (viewModel.state.route == EligibilityRoute.BOOTS_IR) {
            AnalyticsEvent.ACTIVITY_SYMPTOMS_INTRO_CHAT
        } else AnalyticsEvent.ACTIVITY_ELIGIBILITY_CHAT

    }

    /**
     * Used by onStart and onStop so their track and trackEnd calls name the same event for the
     * current mode.
     */
    fun getCurrentAnalyticsEvent(): AnalyticsEvent {
        return if (viewModel.state.mode == EligibilityMode.QUESTIONNAIRE) {
            AnalyticsEvent.ACTIVITY_ELIGIBILITY_QUESTIONNAIRE
        } else getChatAnalyticsEvent()
    }

    /**
     * In questionnaire mode Back keeps the default behaviour, which first pops a confirmation
     * sheet if one is on the back stack. In chat mode Back asks before leaving.
     */
    override fun onBackPressed() {
        if (viewModel.state.mode == EligibilityMode.QUESTIONNAIRE) {
            super.onBackPressed()
        } else {
            showExitDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val container = AppContainer.component
        viewModel = EligibilityViewModel(
            container.storeProvider.get(),
            container.stringsProvider.get(),
            container.questionnaireRepositoryProvider.get(),
            container.preferencesProvider.get(),
            container.analyticsProvider.get(),
            container.chatTracker()
        )
        analytics = container.analyticsProvider.get()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_eligibility)
        questionnaireContainer = findViewById(R.id.questionnaireContainer)
        chatContainer = findViewById(R.id.chatContainer)
        viewFlipper = findViewById(R.id.viewFlipper)

        val vm = viewModel
        // A missing extra leaves flow null. A name that is not an EligibilityRoute constant makes
        // valueOf throw IllegalArgumentException.
        vm.flow = intent.getStringExtra("flow")?.let { EligibilityRoute.valueOf(it) }
        // Throws IllegalStateException with this message when the repository has no questionnaire.
        val questionnaire = checkNotNull(vm.questionnaireRepository.getQuestionnaire()) {
            "Eligibility view model required valid Questionnaire, but received null."
        }
        val questionnaireSession = QuestionnaireSession(questionnaire.questions, questionnaire.id, questionnaire.version)
        questionnaireSession.listener = vm
        vm.questionnaireSession = questionnaireSession
        // The chat input text comes from a different string key on the ONLINE route than on all
        // other routes.
        val input = ChatInputConfig(
            if (vm.flow == EligibilityRoute.ONLINE) vm.strings.getString("chat_input_eligibility")
            else vm.strings.getString("chat_input_symptoms_intro")
        )
        val tracker = vm.chatTracker
        val eventSource = vm.analytics.eventSource
        // The chat sound is reset before isSoundOn is read, so the new session starts from the
        // reset value.
        vm.store.resetChatSound()
        val soundOn = vm.store.state.scanFlowState.isSoundOn
        val chat = ScriptedChatSession(input, tracker, eventSource, soundOn = soundOn)
        chat.listener = vm
        vm.chat = chat
        // Example: flow ONLINE starts in CHAT. BOOTS_IR or a null flow starts in QUESTIONNAIRE.
        vm.mode = if (vm.flow == EligibilityRoute.ONLINE) EligibilityMode.CHAT else EligibilityMode.QUESTIONNAIRE
        vm.updateState()

        // The saved mode and chat state override the defaults set above. The keys "vm", "mode" and
        // "chat" must match onSaveInstanceState.
        if (savedInstanceState != null) {
            val serializable = savedInstanceState.getSerializable("vm")
            if (serializable != null) {
                val map = serializable as HashMap<*, *>
                viewModel.mode = map["mode"] as EligibilityMode
                viewModel.chat.restore(map["chat"] as Serializable)
                viewModel.updateState()
            }
        }
        // replace swaps any fragment restored under the same tag for a fresh one. With a null flow
        // no fragment is added here; onFlush in onStart adds the one for the mode.
        when (viewModel.flow) {
            EligibilityRoute.ONLINE -> showChatFragment()
            EligibilityRoute.BOOTS_IR -> showQuestionnaireFragment()
            else -> {}
        }

    }

    /**
     * Everything put in the map must be Serializable, because the map itself is stored with
     * putSerializable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val vm = viewModel
        val map = HashMap<String, Any?>()
        map["mode"] = vm.mode
        map["chat"] = vm.chat.save()
        outState.putSerializable("vm", map)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The listener is set before onFlush so view model callbacks reach this activity as soon
        // as it is visible.
        viewModel.listener = this
        onFlush()
        analytics.track(getCurrentAnalyticsEvent(), null)
    }

    override fun onStop() {
        // The listener is cleared first, so no callback reaches a stopped activity, and the timing
        // opened in onStart is closed.
        viewModel.listener = null
        analytics.trackEnd(getCurrentAnalyticsEvent(), emptyArray<Any>())
        super.onStop()
    }

    override fun onPause() {
        // Dismissing on every pause keeps an exit prompt from lingering in the background. The
        // next Back builds a new one.
        dialog?.dismiss()
        dialog = null
        super.onPause()
    }

    companion object
}
