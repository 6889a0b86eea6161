/*
 * Drives sign-in through the opening screen's own views. setUp marks the onboarding as done before
 * building the screen, so sign-in is the first step shown. sendCode types the number without its
 * country prefix, and the backend logs the code under the full number "+442079460123". The first
 * test follows the code, the date-of-birth screen started for a result, and the hand-back into the
 * lobby. The second types a wrong code and expects the error message, with no session token.
 */
package io.healthy.dip.authentication

import android.app.Activity
import android.view.View
import android.widget.EditText
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.dob.DobActivity
import io.healthy.dip.lobby_container.LobbyContainerFragment
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.questionnaire.pickDate
import io.healthy.dip.questionnaire.shows
import io.healthy.dip.questionnaire.tap
import io.healthy.dip.questionnaire.waitFor
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppContainer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val backendRule = BackendRule()

    private val phone = "+442079460123"
    private lateinit var opening: OpeningActivity

    @Before
    fun setUp() {
        // Must be set before the activity is built, because the opening screen picks its first
        // fragment when created.
        AppContainer.component.openingRepository.onboardingCompleted = true
        opening = Robolectric.buildActivity(OpeningActivity::class.java).setup().get()
    }

    /**
     * Returns null until the code step is inflated, which sendCode waits for.
     */
    private fun codeInput() = opening.findViewById<EditText>(R.id.et_code_input)

    /** Types the number and sends it; the code step shows. */
    private fun sendCode() {
        // Only the digits after the prefix are typed; the full number checked against the log is
        // the phone property.
        opening.findViewById<EditText>(R.id.phoneNumberSuffixEt).setText("2079460123")
        opening.findViewById<View>(R.id.buttonSend).performClick()
        waitFor({ "the code step" }) { codeInput() != null }
    }

    @Test
    fun theSmsFillsTheCodeThenTheDateOfBirthIsConfirmedAndTheLobbyFollows() {
        sendCode()
        // The date-of-birth screen is started for a result only after the code is accepted and the
        // token has been stored.
        waitFor({ "the date of birth check" }) { shadowOf(opening).peekNextStartedActivityForResult() != null }
        // The field holds the logged code, though nothing was typed into it.
        assertEquals(backendRule.backend.codeSentTo(phone), codeInput().text.toString())
        assertNotNull(AppContainer.component.modelProvider.get().state.clientState.sessionToken)

        val request = shadowOf(opening).nextStartedActivityForResult
        // Built from the intent that the opening screen sent, so the screen gets whatever extras
        // it carries.
        val dob = Robolectric.buildActivity(DobActivity::class.java, request.intent).setup().get()
        dob.tap("Continue")
        dob.tap("Date of birth")
        pickDate(1980, Calendar.APRIL, 12)
        dob.tap("Confirm")
        dob.tap("Continue")
        // The date-of-birth screen sets RESULT_OK only after a date is picked and confirmed.
        assertEquals(Activity.RESULT_OK, shadowOf(dob).resultCode)

        // Returning RESULT_OK to the opening screen is what moves it to the lobby.
        shadowOf(opening).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor({ "the lobby" }) { opening.supportFragmentManager.fragments.single() is LobbyContainerFragment }
    }

    @Test
    fun aWrongCodeIsRefusedWithItsMessage() {
        sendCode()
        // Every digit is shifted by one modulo 10, so the wrong code matches the real one in no
        // position.
        val wrongCode = backendRule.backend.codeSentTo(phone).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        codeInput().setText(wrongCode)
        // Typing alone triggers the check, with no button click.
        waitFor({ "the wrong code message" }) { opening.shows(opening.getString(R.string.sign_in_invalid_code)) }
        // A refused code leaves the session token null.
        assertEquals(null, AppContainer.component.modelProvider.get().state.clientState.sessionToken)
    }
}
