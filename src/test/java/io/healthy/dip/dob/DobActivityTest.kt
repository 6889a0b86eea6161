/*
 * Walks the date-of-birth chat screen against the fake backend, tapping buttons by their text and
 * choosing dates through the picker helper. startFlow prepares the app with the eligibility flag
 * off before each screen is created.
 */
package io.healthy.dip.dob

import android.app.Activity
import backend.BackendRule
import io.healthy.dip.questionnaire.pickDate
import io.healthy.dip.questionnaire.shows
import io.healthy.dip.questionnaire.startFlow
import io.healthy.dip.questionnaire.tap
import io.healthy.dip.questionnaire.waitFor
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DobActivityTest {
    @get:Rule
    val backendRule = BackendRule()

    /** The chat asks for the date of birth; a wrong one is answered in the chat, the right one verifies. */
    @Test
    fun wrongThenRightDateOfBirth() {
        startFlow(backendRule.backend, eligibility = false)
        val activity = Robolectric.buildActivity(DobActivity::class.java).setup().get()

        activity.tap("Continue")
        activity.tap("Date of birth")
        // The backend does not hold 13 April 1980 for this patient, so the chat answers with the
        // mismatch message.
        pickDate(1980, Calendar.APRIL, 13)
        activity.tap("Confirm")
        waitFor({ "the wrong date answered" }) { activity.shows("That date of birth does not match our records. Please try again.") }

        activity.tap("Continue")
        // The date button now shows the earlier pick as its label, so it is tapped by that text.
        activity.tap("Apr 13, 1980")
        pickDate(1980, Calendar.APRIL, 12)
        activity.tap("Confirm")
        activity.tap("Continue")
        // The screen reports success to its caller with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** A date that cannot be checked is offered again. */
    @Test
    fun unreachableServerOffersToTryAgain() {
        startFlow(backendRule.backend, eligibility = false)
        val activity = Robolectric.buildActivity(DobActivity::class.java).setup().get()
        activity.tap("Continue")
        activity.tap("Date of birth")
        pickDate(1980, Calendar.APRIL, 12)
        // The backend is closed after the date is picked but before Confirm, so the submission
        // itself fails and the connection warning appears.
        backendRule.backend.close()
        activity.tap("Confirm")
        waitFor({ "the warning" }) { activity.shows("Check your connection and try again.") }
    }
}
