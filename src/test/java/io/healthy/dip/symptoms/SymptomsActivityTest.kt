/*
 * Runs the symptoms questionnaire in two ways. The first reaches it as a user does: it drives an
 * AnalysisChat through an exam, builds SymptomsActivity from the intent the analysis screen
 * started, answers with a choice and a slider, and checks the stored answers, the order's new
 * status and the restart. The second starts SymptomsActivity on its own after startFlow with the
 * order in eligibility. It then closes the backend so the upload fails and follows the retry and
 * leave dialogs.
 */
package io.healthy.dip.symptoms

import android.widget.SeekBar
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.analysis.AnalysisChat
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.questionnaire.shownViews
import io.healthy.dip.questionnaire.shows
import io.healthy.dip.questionnaire.startFlow
import io.healthy.dip.questionnaire.tap
import io.healthy.dip.questionnaire.waitFor
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.CurrentOrder

@RunWith(RobolectricTestRunner::class)
class SymptomsActivityTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * From the analysis chat, which stays under the symptoms screen for its back, the symptoms
     * asked (a slider for each one chosen), then sent by the chat; Finish ends the flow.
     */
    @Test
    fun symptomsAreAskedSentAndTheFlowEnds() {
        val chat = AnalysisChat(backendRule.backend)
        // The returned analysis screen is tapped below, and the chat's component and orderId are
        // read at the end.
        val analysis = chat.examThrough()
        analysis.tap("Tell us about symptoms")
        assertFalse(analysis.isFinishing)
        val activity = Robolectric.buildActivity(SymptomsActivity::class.java, shadowOf(analysis).nextStartedActivity).setup().get()
        assertTrue(activity.shows("Which symptoms do you have?"))

        activity.tap("Burning when passing urine")
        activity.tap("Next")
        // Fever was not chosen, so no slider is shown for it.
        assertFalse(activity.shows("Fever"))
        (activity.shownViews().single { it.id == R.id.sliderBar } as SeekBar).progress = 2
        activity.tap("Send")
        // tap waits until Finish appears, which covers the time the chat takes to send the
        // answers.
        activity.tap("Finish")

        val sent = backendRule.backend.orders.getValue(chat.orderId).answers!!
        // The answers sit under symptoms, then answers, with the chosen symptom by its key burning
        // and its severity as a string.
        assertEquals("{\"symptoms\":[\"burning\"],\"severity\":{\"burning\":\"3\"}}", sent.getValue("symptoms").jsonObject["answers"].toString())
        assertEquals(CurrentOrder.ExamStatus.PENDING_DIAGNOSIS, chat.component.orderManagerProvider.get().currentOrder!!.status)
        assertEquals(OpeningActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Answers that cannot be uploaded are offered again; leaving the chat asks first and ends the flow. */
    @Test
    fun uploadErrorOffersRetryAndBackLeaves() {
        startFlow(backendRule.backend, eligibility = true)
        // Built with no intent, straight after startFlow, without passing through the analysis
        // chat.
        val activity = Robolectric.buildActivity(SymptomsActivity::class.java).setup().get()
        activity.tap("None of these")
        activity.tap("Next")
        // Closing the backend makes the upload fail, and the retry after it fail as well.
        backendRule.backend.close()

        waitFor({ "the upload error" }) { activity.shows("Your answers could not be uploaded.") }
        activity.tap("Try again")
        waitFor({ "the upload error again" }) { activity.shows("Your answers could not be uploaded.") }
        // Cancel dismisses the retry offer, so back then asks to leave, and Yes, cancel ends the
        // flow at OpeningActivity.
        activity.tap("Cancel")
        activity.onBackPressed()
        activity.tap("Yes, cancel")
        assertEquals(OpeningActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
