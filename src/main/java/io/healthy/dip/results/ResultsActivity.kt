/*
 * Hosts the results chat. onCreate builds a ResultsChatController from the app container, and the
 * chat itself is a ChatFragment placed in fragment_container. The activity is the controller's
 * listener only between onResume and onPause. The controller's chat, results map and
 * partner-failure flag are written to the bundle under "vm" in onSaveInstanceState and read back
 * in the same shape in onCreate. Back presses and exit requests pass cancellation to the
 * controller, and the cancellation dialog's confirm reports the finish through the listener, which
 * restarts the flow.
 */
package io.healthy.dip.results

import android.content.Intent
import android.os.Bundle
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.dip.blood_pressure.BloodPressureActivity
import org.json.JSONObject
import java.io.Serializable
import java.util.HashMap
import java.util.Objects
import unnamed.Analytics
import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.AppUtils.shouldShowSurvey
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.ChatSession
import unnamed.DialogConfigs
import unnamed.FragmentStateChecker
import unnamed.InAppReviewPresenter
import unnamed.ResultItems
import unnamed.ResultsChatController
import unnamed.ResultsViewListener
import unnamed.ScreenPolicies
import unnamed.ScreenPolicy
import unnamed.Utils
import unnamed.restartFlow

class ResultsActivity : BaseSecuredActivity(), ResultsViewListener, ChatFragment.ChatFragmentListener {
    private lateinit var viewModel: ResultsChatController
    private var dialog: CancellationDialog? = null
    private lateinit var analytics: Analytics
    private lateinit var inAppReviewPresenter: InAppReviewPresenter
    fun getViewModel() = viewModel

    override val screenPolicy: ScreenPolicy
        get() = ScreenPolicies.DEFAULT

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        val appComponent = AppContainer.component
        Objects.requireNonNull(appComponent.appModule)
        // A new controller is created on every onCreate, including after recreation; the restore
        // below then fills it from the bundle.
        viewModel =
            ResultsChatController(
                appComponent.modelProvider.get(),
                appComponent.preferencesProvider.get(),
                appComponent.analyticsProvider.get(),
                appComponent.appInfoProvider.get(),
                appComponent.chatTracker(),
                null
            )
        analytics = appComponent.analyticsProvider.get()
        appComponent.preferencesProvider.get()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // Restore from bundle
        if (savedInstanceState != null) {
            savedInstanceState.getSerializable("vm")?.let {
                val vm = getViewModel()
                // Reads back the map written by onSaveInstanceState. "results" is a JSON string
                // mapping each id to {result, analysis}, where analysis is an Analysis enum name.
                // A name with no matching constant makes valueOf throw.
                val map = it as HashMap<String, Any?>

                val resultsJson = JSONObject(map["results"] as String)
                val resultsMap = mutableMapOf<String, ResultItems.Result>()
                val resultsIterator = resultsJson.keys()
                while (resultsIterator.hasNext()) {
                    val k = resultsIterator.next()
                    val pairJson = resultsJson.getJSONObject(k)
                    val result = pairJson.getString("result")
                    val analysis = pairJson.getString("analysis")
                    resultsMap[k] = ResultItems.Result(result, ResultItems.Result.Analysis.valueOf(analysis))
                }
                vm.resultsMap = resultsMap

                vm.chat.restoreState(map["chat"] as Serializable)
                vm.partnerFailed = map["partnerFailure"] as Boolean
                // Called only after results, chat and partnerFailed are all set, so it works on
                // the restored state.
                vm.resetChat()
            }
        }

        inAppReviewPresenter = InAppReviewPresenter(this)
    }

    override fun onResume() {
        super.onResume()

        getViewModel().listener = this
        showChat()
    }

    override fun onPause() {
        // The listener is cleared so that controller callbacks do not reach a paused activity. The
        // open dialog is dismissed and dropped, since its confirm path also goes through that
        // listener.
        getViewModel().listener = null

        dialog?.dismiss()
        dialog = null

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val vm = getViewModel()
        val map: HashMap<String, Any?> = HashMap()
        map["chat"] = vm.chat.saveState()

        // Save results as json
        val resultsJson = JSONObject()
        // Results are stored as a single JSON string. The "vm", "results", "chat" and
        // "partnerFailure" keys and this JSON layout must stay in step with the restore in
        // onCreate.
        for ((k, v) in vm.resultsMap) {
            val currentMap = JSONObject()
            currentMap.put("result", v.result)
            currentMap.put("analysis", v.analysis.name)
            resultsJson.put(k, currentMap)
        }
        map["results"] = resultsJson.toString()
        map["partnerFailure"] = vm.partnerFailed

        outState.putSerializable("vm", map)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // Back never finishes the activity directly; the controller decides what cancelling does.
        getViewModel().cancelChat()
    }

    override fun requestInAppReview() {
        inAppReviewPresenter.requestReview()
    }

    override fun onFlowFinished(showSurvey: Boolean) {
        // A finish with the survey restarts at the survey (ShowSurvey).
        restartFlow(skipOnboarding = true, shouldShow = showSurvey)
    }

    override fun showCancellationDialog() {
        dialog =
            CancellationDialog(
                this,
                DialogConfigs.CancellationConfig(),
                analytics
            )
        // On confirm, the cancellation is logged with source "From Flow". Whether a survey is
        // shown is decided from the preferences, the survey URL and the success counter in the
        // controller's model state. With no listener set, nothing further happens.
        dialog?.onConfirm = {
            val vm = getViewModel()
            vm.analytics.logEvent(AnalyticsEvent.ACTIVE_CANCELLATION, arrayOf<Any>("From Flow"), true)
            vm.listener?.let { callback ->
                callback.onFlowFinished(
                    vm.preferences.shouldShowSurvey(
                        vm.model.state.clientState.surveyUrl,
                        vm.model.state.clientState.successCounter
                    )
                )
            }
        }
        dialog?.show(supportFragmentManager.beginTransaction(), "")
    }

    override fun onExitRequested() {
        getViewModel().cancelChat()
    }

    override val chatSession: ChatSession get() {
        // Throws if chatState has no value. showChat adds the fragment only when it has one.
        return getViewModel().chatState.value!!
    }

    override fun showChat() {
        // With no chat session there is nothing to show, so no fragment is added.
        if (getViewModel().chatState.value == null) return

        if (FragmentStateChecker.canAddFragment(this, "CHAT")) {
            val transaction = supportFragmentManager.beginTransaction()
            val chatFragment = ChatFragment()
            transaction.replace(R.id.fragment_container, chatFragment, "CHAT")
            if (!transaction.isEmpty) {
                transaction.commit()
            }
        }
    }

    override fun openBloodPressure() {
        AppLog.info("Showing blood pressure view")
        val intent = Intent(this, BloodPressureActivity::class.java)
        // CLEAR_TOP reuses a blood pressure activity that is already in the task and closes the
        // activities above it. overridePendingTransition then keeps the new screen still while
        // this one slides out downward.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        overridePendingTransition(R.anim.no_move, R.anim.slide_out_bottom)
    }

}
