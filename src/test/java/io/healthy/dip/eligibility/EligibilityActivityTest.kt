/*
 * Drives the eligibility questionnaire screen through its chat-like steps. The screen is reached
 * either from the analysis chat of a finished exam or opened directly with a flow extra. The
 * onlineDoctorActive value of the init configuration is dispatched and saved before the exam, and
 * it picks the online or the in-store path. Tests find buttons by text, fill fields and pick
 * dates. They then check the next screen, the stored answers, or that the screen closed.
 */
package io.healthy.dip.eligibility

import android.content.Intent
import backend.BackendRule
import io.healthy.dip.analysis.AnalysisChat
import io.healthy.dip.questionnaire.QuestionnaireRepository
import io.healthy.dip.questionnaire.fill
import io.healthy.dip.questionnaire.pickDate
import io.healthy.dip.questionnaire.shows
import io.healthy.dip.questionnaire.startFlow
import io.healthy.dip.questionnaire.tap
import io.healthy.dip.questionnaire.waitFor
import io.healthy.dip.symptoms.SymptomsActivity
import io.healthy.urine.core.InitResponse
import io.healthy.urine.model.reducers.Actions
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

@RunWith(RobolectricTestRunner::class)
class EligibilityActivityTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * An adult patient asks for a doctor in the analysis chat. Online, the chat leads into the
     * questionnaire, and an eligible patient goes on to the symptoms.
     */
    @Test
    fun onlineChatThenQuestionnaireThenSymptoms() {
        val chat = AnalysisChat(backendRule.backend)
        chat.model.dispatchAndSave(Actions.UpdateInitConfiguration(InitResponse(onlineDoctorActive = true)))
        val analysis = chat.examThrough()
        analysis.tap("Can I talk to a doctor?")
        // The screen is built from the intent the analysis screen started, so it gets that
        // intent's extras.
        val activity = Robolectric.buildActivity(EligibilityActivity::class.java, shadowOf(analysis).nextStartedActivity).setup().get()

        activity.tap("Let's start")
        activity.tap("Continue")
        activity.tap("No")
        activity.tap("None of these")
        activity.tap("Next")
        activity.tap("Pick a date")
        pickDate(2024, Calendar.MARCH, 5)
        activity.tap("Next")
        // Back at this point keeps the user inside the questionnaire, on the step that has the
        // Send button.
        activity.onBackPressed()
        assertTrue(activity.shows("Send"))
        activity.fill("ann@example.com")
        activity.tap("Send")

        waitFor({ "the symptoms screen" }) { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SymptomsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The answers are read back from the component's JSON file store. They are compared as a
        // string, so the keys must keep this order, and the date is stored in year-month-day form.
        val answers = QuestionnaireRepository(chat.component.jsonFileStore).getAnswers()
        assertEquals("{\"intro\":true,\"pregnant\":\"no\",\"conditions\":[\"none\"],\"lastTest\":\"2024-03-05\",\"contact\":{\"email\":\"ann@example.com\"}}", answers.toString())
    }

    /** Back leaves the questionnaire: online to the chat, else it closes the screen. */
    @Test
    fun backLeavesTheQuestionnaire() {
        val component = startFlow(backendRule.backend, eligibility = true)
        // Each call builds a separate screen whose intent carries the flow name in the flow extra.
        fun open(flow: String) = Robolectric.buildActivity(EligibilityActivity::class.java,
            Intent(component.application, EligibilityActivity::class.java).putExtra("flow", flow)).setup().get()

        val online = open("ONLINE")
        online.tap("Let's start")
        online.onBackPressed()
        // After one step in, back returns to the intro text instead of showing the next step's
        // Continue button.
        assertFalse(online.shows("Continue"))
        assertTrue(online.shows("It takes a few short questions."))
        val intro = open("BOOTS_IR")
        // In the other flow, back on the first step closes the screen.
        intro.onBackPressed()
        assertTrue(intro.isFinishing)
    }

    /**
     * A patient whose age the server does not know first agrees to share the results. In store,
     * an answer that rules the test out ends the questionnaire with the confirmation, which closes
     * the screen.
     */
    @Test
    fun consentThenPregnancyRulesTheTestOut() {
        // Clearing this backend patient's date of birth is what brings up the consent question
        // before the questionnaire.
        backendRule.backend.patients.first { it.phoneNumber == "+447700900123" }.dateOfBirth = null
        val chat = AnalysisChat(backendRule.backend)
        chat.model.dispatchAndSave(Actions.UpdateInitConfiguration(InitResponse(onlineDoctorActive = false)))
        val analysis = chat.examThrough()
        analysis.tap("Can I talk to a doctor?")
        analysis.tap("I agree")
        val activity = Robolectric.buildActivity(EligibilityActivity::class.java, shadowOf(analysis).nextStartedActivity).setup().get()

        activity.tap("Continue")
        // Answering Yes to the pregnancy question rules the test out.
        activity.tap("Yes")
        activity.tap("Close")
        assertEquals(true, activity.isFinishing)
    }
}
