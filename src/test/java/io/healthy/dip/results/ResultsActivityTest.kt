/*
 * Checks ResultsActivity against a model state built in setUp: a scan session and an exam holding
 * ACR and PH results. Each test builds the activity, idles the main looper for 30 seconds of app
 * time so that the results chat has posted its items, and then inspects chat items, option buttons
 * or the restart intent. Leaving the screen by Finish, by the survey option or by a confirmed back
 * starts OpeningActivity with a restartAction extra, which restartAction reads.
 */
package io.healthy.dip.results

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import io.healthy.dip.R
import io.healthy.dip.blood_pressure.BloodPressureActivity
import io.healthy.dip.lobby_container.LobbyContainerFragment
import io.healthy.dip.opening.OpeningActivity
import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.model.Model
import io.healthy.urine.model.ResultsState.ExamResults.Analysis
import io.healthy.urine.model.ResultsState.ExamResults.ResultsType
import io.healthy.urine.model.reducers.Actions
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule
import unnamed.ButtonItem
import unnamed.RangedResultItem

@RunWith(RobolectricTestRunner::class)
class ResultsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The model of the component set in setUp. Tests dispatch to it and change its state before
     * the activity starts.
     */
    private lateinit var model: Model

    @Before
    fun setUp() {
        AppContextHolder.globalContext = app
        AppContainer.component = AppComponent(AppModule(app), null)
        model = AppContainer.component.modelProvider.get()
        // The exam must exist in the session before results are added to it under the same id,
        // exam.
        model.dispatch(Actions.StartScanSession("exam", "order", 1))
        // Both results are added, but only ACR is expected as a ranged chat item. PH is checked
        // only through the view model's results map, where it appears under the name pH.
        model.dispatch(Actions.AddResultsToExam("exam", GetResultsResponse(
            results = mapOf("ACR" to GetResultsResponse.Result("30", Analysis.POSITIVE), "PH" to GetResultsResponse.Result("6.5", Analysis.NEGATIVE)),
            resultDate = 0, resultsType = ResultsType.ONLYRESULTS,
        )))
    }

    /**
     * Runs everything posted within 30 seconds of app time, so delayed chat work is done before
     * the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

    private fun start(): ActivityController<ResultsActivity> =
        Robolectric.buildActivity(ResultsActivity::class.java).setup().also { idle() }

    /**
     * Every child of chatOptions is cast to Button, and single fails unless exactly one of them
     * carries the text.
     */
    private fun ResultsActivity.option(text: String) = findViewById<LinearLayout>(R.id.chatOptions).let { options ->
        (0 until options.childCount).map { options.getChildAt(it) as Button }.single { it.text == text }
    }

    /**
     * Takes the next started intent, checks that it opens OpeningActivity and returns its
     * restartAction extra, or null when the extra is absent.
     */
    private fun ResultsActivity.restartAction(): String? {
        val next = shadowOf(this).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, next.component!!.className)
        return next.getStringExtra("restartAction")
    }

    @Test
    fun resultsChatShowsTheExamsResultsKeepsThemOnRecreationAndFinishRestartsTheFlow() {
        val controller = start()
        // ACR is shown under its long name, followed by its value and level.
        assertEquals(listOf("Albumin to creatinine ratio 30 POSITIVE"),
            controller.get().chatSession.items.filterIsInstance<RangedResultItem>().map { "${it.name} ${it.value} ${it.level}" })

        // Recreation destroys and rebuilds the activity. The controller then returns the new
        // instance, which must still hold the results without adding the ranged item twice.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals("6.5", activity.getViewModel().resultsMap["pH"]!!.result)
        assertEquals(1, activity.chatSession.items.filterIsInstance<RangedResultItem>().size)

        activity.option("Finish").performClick()
        idle()
        // peek leaves the intent queued, so restartAction can still take and check it while the
        // test keeps it for building OpeningActivity.
        val restart = shadowOf(activity).peekNextStartedActivity()
        assertEquals("Restart", activity.restartAction())
        // The restart skips the onboarding pages, which this signed-in user has not been through.
        model.dispatch(Actions.UpdateSessionToken("token"))
        val opening = Robolectric.buildActivity(OpeningActivity::class.java, restart).setup().get()
        // single requires the lobby fragment to be the only fragment attached.
        assertTrue(opening.supportFragmentManager.fragments.single() is LobbyContainerFragment)
    }

    @Test
    fun bloodPressureAndSurveyAreOfferedWhenTheStateHasThem() {
        // The state is set directly before start, so the activity finds these options when it
        // builds the chat.
        model.state.preScanFlowState.hasBloodPressureOption = true
        model.state.clientState.surveyUrl = "https://survey.example"
        model.state.clientState.successCounter = 1
        model.state.scanFlowState.showInAppReview = true
        val activity = start().get()

        // The chat must hold exactly one button item, and its onClick is called directly instead
        // of through a view.
        activity.chatSession.items.filterIsInstance<ButtonItem>().single().onClick!!()
        assertEquals(BloodPressureActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.option("Take the survey").performClick()
        idle()
        assertEquals("ShowSurvey", activity.restartAction())
    }

    @Test
    fun backAsksFirstAndConfirmingEndsTheFlow() {
        val activity = start().get()
        // Back only shows a confirmation dialog. The restart comes from the dialog's positive
        // button.
        activity.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Restart", activity.restartAction())
    }
}
