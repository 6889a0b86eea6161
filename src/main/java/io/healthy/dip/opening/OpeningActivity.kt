/*
 * Hosts the launch screen and its fragments. onCreate wires dependencies from AppContainer before
 * the base class runs, finishes a duplicate launcher start, then reads restart extras from the
 * intent. Those extras can open the survey or history, reset the stored order and scan session, or
 * mark onboarding done, and onCreate then asks the view model to load the initialization page.
 * Back presses and chat theme or style requests go to whichever attached fragment implements
 * ChatFragment.ChatStyleActivity.
 */
package io.healthy.dip.opening

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import io.healthy.dip.R
import io.healthy.dip.base.BaseActivity
import io.healthy.dip.history.ResultHistoryActivity
import io.healthy.dip.survey.SurveyActivity
import io.healthy.urine.model.PreScanFlowState
import io.healthy.urine.model.reducers.Actions
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.ChatFragment
import unnamed.ChatStyle
import unnamed.ChatThemes
import unnamed.Navigation
import unnamed.OpeningViewModel
import unnamed.showNewFragment

class OpeningActivity : BaseActivity(), Navigation.FragmentNavigator, ChatFragment.ChatStyleActivity {

    lateinit var openingVM: OpeningViewModel

    override fun showFragment(fragment: Fragment) {
        // The third argument is false only for the first fragment, while the manager holds none,
        // and true for every later one.
        when (supportFragmentManager.fragments.size) {
            0 -> showNewFragment(R.id.layoutContainer, fragment, false)
            else -> showNewFragment(R.id.layoutContainer, fragment, true)
        }
    }

    override fun notifyBackPressed() {
        // Goes to the first attached fragment that implements ChatStyleActivity; with no such
        // fragment, the notification is dropped.
        val fragment = supportFragmentManager.fragments.find { it is ChatFragment.ChatStyleActivity } as? ChatFragment.ChatStyleActivity
        fragment?.notifyBackPressed()
    }

    override fun provideChatTheme(): ChatThemes {
        val fragment = supportFragmentManager.fragments.find { it is ChatFragment.ChatStyleActivity } as? ChatFragment.ChatStyleActivity
        // Callers must ask only while a chat fragment is attached, or this throws.
        return fragment?.provideChatTheme()
            ?: throw IllegalStateException("Shouldn't call provide chat style in non chat activity")
    }

    override fun provideChatStyle(): ChatStyle {
        val fragment = supportFragmentManager.fragments.find { it is ChatFragment.ChatStyleActivity } as? ChatFragment.ChatStyleActivity
        return fragment?.provideChatStyle()
            ?: throw IllegalStateException("Shouldn't call provide chat style in non chat activity")
    }

    override fun onBackPressed() {
        // Back never finishes this activity; the whole task moves to the background instead.
        moveTaskToBack(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // appContext, analytics and the view model are set before super.onCreate, so they are in
        // place if BaseActivity's onCreate reads them.
        val injector = AppContainer.component
        appContext = injector.context
        analytics = injector.analytics
        // resolved but not kept
        injector.userRepository
        openingVM = OpeningViewModel(injector.openingRepository)
        // resolved but not kept
        injector.jsonFileStore
        super.onCreate(savedInstanceState)

        // A launcher tap that lands on a task this activity doesn't root is bringing an existing
        // task forward, so this copy closes before any layout or state change.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action == Intent.ACTION_MAIN) {
            finish()
            return
        }

        setContentView(R.layout.activity_opening)
        // The view model gets this activity before onInitializationPageLoad runs at the end of
        // onCreate.
        openingVM.activity = this
        val extra = try {
            // The extra must match a RestartActions constant name exactly; an unknown name makes
            // valueOf throw, which is logged and gives null, and a missing extra gives null
            // without a log.
            intent.getStringExtra("restartAction")?.let { RestartActions.valueOf(it) }
        } catch (e: Exception) {
            AppLog.error("Couldn't parse restart action: $e")
            null
        }
        when (extra) {
            RestartActions.ShowSurvey -> {
                // Only ShowSurvey acts here; the survey slides up over this activity and the rest
                // of onCreate still runs.
                startActivity(Intent(this, SurveyActivity::class.java))
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top)
            }
            else -> {}
        }
        // The rest of a restart (restartFlow): a dropped order (with clearAll, the scan session
        // too) is given afresh by the initialization, which runs from its start again, as it does
        // with fromStart; skipOnboarding goes to the lobby, openResults opens the history over it.
        val clearAll = intent.getBooleanExtra("clearAll", false)
        // clearAll implies clearOrder; e.g. clearAll=true with clearPreviousUuid=false cleans the
        // scan session, nulls and persists the order, and resets the flow to INITIAL.
        val clearOrder = clearAll || intent.getBooleanExtra("clearPreviousUuid", false)
        val model = injector.modelProvider.get()
        if (clearAll) model.dispatchAndSave(Actions.CleanScanSession())
        if (clearOrder) injector.orderStoreProvider.get().apply { currentOrder = null; persist() }
        if (clearOrder || intent.getBooleanExtra("fromStart", false)) {
            model.dispatchAndSave(Actions.UpdateInitializationFlowState(PreScanFlowState.InitializationFlowState.INITIAL))
        }
        if (intent.getBooleanExtra("skipOnboarding", false)) injector.openingRepository.onboardingCompleted = true
        if (intent.getBooleanExtra("openResults", false)) startActivity(Intent(this, ResultHistoryActivity::class.java))
        // Runs last, so it sees any reset state written above.
        openingVM.onInitializationPageLoad()
    }

    /**
     * Drops everything the default implementation saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Clearing after super leaves a recreated activity with an empty bundle, so no fragment or
        // view state comes back and onCreate rebuilds the screen.
        super.onSaveInstanceState(outState)
        outState.clear()
    }
}
