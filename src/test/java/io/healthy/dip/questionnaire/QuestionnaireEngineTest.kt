/*
 * Walks one questionnaire from start to end in EligibilityActivity, after startFlow has put the
 * order in ELIGIBILITY. The test moves only through visible text with tap, fill and pickDate, so
 * each step depends on the screen before it. The steps are the explanation sheet, question screens
 * that refuse to advance, a form checked first on the device and then by the server, and the chat
 * that starts the instructions. It ends by reading the stored answers back through
 * QuestionnaireRepository.
 */
package io.healthy.dip.questionnaire

import android.content.Intent
import backend.BackendRule
import io.healthy.dip.eligibility.EligibilityActivity
import io.healthy.dip.instruction.InstructionsActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The questionnaire engine as the eligibility screen runs it (questionnaire first): the
 * explanation sheet, and answers refused until they are valid.
 */
@RunWith(RobolectricTestRunner::class)
class QuestionnaireEngineTest {
    @get:Rule
    val backendRule = BackendRule()

    @Test
    fun explanationBackAndRefusedAnswers() {
        val component = startFlow(backendRule.backend, eligibility = true)
        val intent = Intent(component.application, EligibilityActivity::class.java).putExtra("flow", "BOOTS_IR")
        val activity = Robolectric.buildActivity(EligibilityActivity::class.java, intent).setup().get()
        activity.tap("Continue")

        // The explanation opens in a sheet over the question and closes again.
        activity.tap("Why do we ask?")
        assertTrue(activity.shows("Why we ask"))
        activity.tap("Got it")
        assertFalse(activity.shows("Why we ask"))

        activity.tap("No")

        // Nothing chosen, no date picked: the screens stay.
        activity.tap("Next")
        assertTrue(activity.shows("Do any of these apply to you?"))
        activity.tap("I have diabetes")
        activity.tap("Next")
        // With no date picked yet, this second Next must leave the date question showing.
        activity.tap("Next")
        assertTrue(activity.shows("When did you last take a urine test?"))
        activity.tap("Pick a date")
        // Calendar months count from zero, so JUNE is 5. pickDate confirms the open picker with
        // its positive button.
        pickDate(2023, Calendar.JUNE, 1)
        activity.tap("Next")

        // The form refuses an empty field, then an answer the server does not take.
        activity.tap("Send")
        assertTrue(activity.shows("Please fill in this field"))
        activity.fill("ann")
        activity.tap("Send")
        // The server's refusal arrives from another thread, so it is waited for instead of
        // asserted at once.
        waitFor({ "the server's refusal" }) { activity.shows("This answer is not valid") }
        activity.fill("ann@example.com")
        activity.tap("Send")

        // Eligible: the intro chat leads to the test.
        activity.tap("Start the test")
        assertEquals(InstructionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Reads what was stored in the component's JSON file store, not what the screen shows.
        val answers = QuestionnaireRepository(component.jsonFileStore).getAnswers()
        assertEquals("[\"diabetes\"]", answers.getJSONArray("conditions").toString())
    }
}
