/*
 * Follows the lobby's Start test button after an earlier test. The opening screen is brought up
 * with onboarding marked done and waits for its initialization. The camera permission is then
 * granted, the recent-test alert is checked and confirmed, and the guide it opens is built from
 * the started intent. The guide's toolbar restarts the opening with an intent, and each test
 * checks what that restarted opening does next. AnalysisChat supplies the component, the model and
 * the application for the fake backend.
 */
package io.healthy.dip.guides

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.analysis.AnalysisChat
import io.healthy.dip.analysis.awaitUntil
import io.healthy.dip.camera.CameraActivity
import io.healthy.dip.history.ResultHistoryActivity
import io.healthy.dip.opening.OpeningActivity
import io.healthy.urine.model.PreScanFlowState.InitializationFlowState
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.AlertDialogFragment
import unnamed.CurrentOrder
import unnamed.ExamStatus

/**
 * After a test, Start test in the lobby shows the recent-test alert, and its guide restarts the
 * flow: with a successful test (and blockSubsequentTest) on to the result history, with a failed
 * one to a new test.
 */
@RunWith(RobolectricTestRunner::class)
class RecentTestGuidesTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * Marks onboarding as completed before building the opening, then polls until the model
     * reports initialization DONE. The optional intent lets a restart intent be replayed.
     */
    private fun opening(chat: AnalysisChat, intent: android.content.Intent? = null): FragmentActivity {
        chat.component.openingRepository.onboardingCompleted = true
        val opening = Robolectric.buildActivity(OpeningActivity::class.java, intent).setup().get()
        awaitUntil { chat.model.state.preScanFlowState.initializationFlowState == InitializationFlowState.DONE }
        return opening
    }

    /** Start test in the lobby: the alert it shows is confirmed, and the guide it opens is returned. */
    private fun <T : FragmentActivity> startTestThroughTheAlert(chat: AnalysisChat, message: Int, guide: Class<T>): T {
        val opening = opening(chat)
        shadowOf(chat.app).grantPermissions(Manifest.permission.CAMERA)
        opening.findViewById<View>(R.id.button_start_test).performClick()
        // Running the looper lets the alert's dialog fragment be added; exactly one must be
        // present.
        ShadowLooper.idleMainLooper()
        val alert = opening.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single().requireView()
        assertEquals(chat.app.getString(message), alert.findViewById<TextView>(R.id.message).text.toString())
        alert.findViewById<View>(R.id.primary_button).performClick()
        val next = shadowOf(opening).nextStartedActivity
        assertEquals(guide.name, next.component!!.className)
        // The guide is built from the started intent, so it keeps that intent's extras.
        return Robolectric.buildActivity(guide, next).setup().get()
    }

    /**
     * Collects the text of every TextView in depth-first child order, so the first entries belong
     * to the first row shown.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aGoodTestThenStartTestShowsTheRecentTestAlertWhoseGuideOpensTheHistory() {
        val chat = AnalysisChat(backendRule.backend)
        // The start services are made before anything else, as the app makes them at start.
        chat.component.startupDependencyProvider.get()
        // The lobby's initialization gives the backend's settings (blockSubsequentTest).
        opening(chat)
        // The test: the camera scans the stick for the order, and the exam gets its results.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // The scan is done once the camera starts its next screen; the order then stands at
        // TESTING until results arrive.
        awaitUntil { shadowOf(camera).peekNextStartedActivity() != null }
        assertEquals(CurrentOrder.ExamStatus.TESTING, chat.component.orderManagerProvider.get().currentOrder!!.status)
        // The text is submitted to the analysis chat's session, and the exam's results are then
        // awaited in the model.
        chat.open().chatSession.submitText("0123456789")
        awaitUntil { chat.model.state.resultsState.examResults != null }

        val guide = startTestThroughTheAlert(chat, R.string.alert_recent_test_block_message, RecentTestResultsActivity::class.java)
        assertNotNull(guide.findViewById<AppCompatImageView>(R.id.partnerLogo).drawable)
        assertNotNull(guide.findViewById<AppCompatImageView>(R.id.partnerResults).drawable)
        guide.findViewById<View>(R.id.toolbar).performClick()
        val restart = shadowOf(guide).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, restart.component!!.className)

        // The restarted opening runs the initialization again and opens the history over the lobby.
        val initCalls = backendRule.backend.log.count { it.startsWith("POST /init") }
        val opening = opening(chat, restart)
        assertEquals(initCalls + 1, backendRule.backend.log.count { it.startsWith("POST /init") })
        val history = shadowOf(opening).nextStartedActivity
        assertEquals(ResultHistoryActivity::class.java.name, history.component!!.className)
        val list = Robolectric.buildActivity(ResultHistoryActivity::class.java, history).setup().get()
            .findViewById<RecyclerView>(R.id.resultHistoryList)
        // The first row holds the parameter name, its value and its category.
        assertEquals(listOf("Leukocytes", "negative", "NEGATIVE"), texts(list).take(3))
        // Scrolled down, the list ends with the test's date.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Idling after the scroll lets the list lay out its last row before its texts are read.
        ShadowLooper.idleMainLooper()
        assertTrue(texts(list).last().startsWith("Test result from "))
    }

    @Test
    fun aFailedRecentTestLeadsToTheNewTestGuide() {
        val chat = AnalysisChat(backendRule.backend)
        val orders = chat.component.orderManagerProvider.get()
        // The order is set to TESTING and a second of looper time runs. The exam is then ended as
        // a client timeout, as if the session had run out.
        orders.updateStatus(CurrentOrder.ExamStatus.TESTING)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The scan session ran out on the instructions screen.
        ExamStatus(orders).end(ExamStatus.Reason.CLIENT_TIMEOUT)

        val guide = startTestThroughTheAlert(chat, R.string.alert_recent_test_failed_message, RecentTestNewActivity::class.java)
        guide.findViewById<View>(R.id.toolbar).performClick()
        val restart = shadowOf(guide).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, restart.component!!.className)
        // The restart carries restartAction Restart, and with it the opening starts no further
        // screen, unlike the history case above.
        assertEquals("Restart", restart.getStringExtra("restartAction"))
        val opening = opening(chat, restart)
        assertEquals(null, shadowOf(opening).nextStartedActivity)
    }
}
