/*
 * Drives the PCP screen under Robolectric against the backend from BackendRule, after startFlow
 * has signed a patient in and set up the flow without the eligibility step. Each test opens the
 * activity with a calling activity set. It then acts through the tap, fill and waitFor helpers and
 * checks the activity's result, the current order's status and what the backend stored for that
 * order. Server calls answer on other threads, so every check after a tap that reaches the server
 * waits with waitFor instead of asserting at once.
 */
package io.healthy.dip.pcp

import android.app.Activity
import android.content.ComponentName
import android.text.InputType
import android.widget.EditText
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.questionnaire.fill
import io.healthy.dip.questionnaire.shows
import io.healthy.dip.questionnaire.shownViews
import io.healthy.dip.questionnaire.startFlow
import io.healthy.dip.questionnaire.tap
import io.healthy.dip.questionnaire.waitFor
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponent
import unnamed.CurrentOrder

/** The PCP screen, started for a result as the analysis screen starts it. */
@RunWith(RobolectricTestRunner::class)
class PcpActivityTest {
    @get:Rule
    val backendRule = BackendRule()

    /**
     * Sets the calling activity on the shadow before setup runs, so the screen sees itself started
     * for a result. setup takes the activity through create, start and resume, so its fragments
     * are attached when it is returned.
     */
    private fun open(component: AppComponent): PcpActivity {
        val controller = Robolectric.buildActivity(PcpActivity::class.java)
        shadowOf(controller.get()).setCallingActivity(ComponentName(component.application, "Analysis"))
        return controller.setup().get()
    }

    /**
     * Looks up the backend's record for the order the app currently holds. getValue and the two !!
     * make the test fail at once if there is no order or id, or if the backend never saw it.
     */
    private fun orderOf(component: AppComponent) =
        backendRule.backend.orders.getValue(component.orderManagerProvider.get().currentOrder!!.orderId!!)

    @Test
    fun answersAreSentToTheDoctor() {
        val component = startFlow(backendRule.backend, eligibility = false)
        val activity = open(component)
        // Exactly one fragment tagged PCP must be attached, so the form is neither missing nor
        // added twice.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.tag == "PCP" })
        activity.tap("Yes, send them")
        // The practice's phone is a NUMBER field: it takes the number keyboard.
        val fields = activity.shownViews().filter { it.id == R.id.formEditText }.map { it as EditText }
        // Index 2 is the third field shown, the one that fill below gives the phone number,
        // because fill and this lookup walk the views in the same order.
        assertEquals(InputType.TYPE_CLASS_NUMBER, fields[2].inputType)
        activity.fill("Dr Who", "High Street Practice", "020 7946 0000")
        activity.tap("Send")

        waitFor({ "the screen to end" }) { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Sending moves the app's own copy of the order to PENDING_PCP_REVIEW, besides what the
        // backend keeps.
        assertEquals(CurrentOrder.ExamStatus.PENDING_PCP_REVIEW, component.orderManagerProvider.get().currentOrder!!.status)
        // The stored pcpAnswers hold the form under answers, then doctor. toString of a JSON
        // string element keeps its quotes, hence the escaped quotes around the name.
        assertEquals("\"Dr Who\"", orderOf(component).pcpAnswers!!.getValue("answers").jsonObject.getValue("doctor").jsonObject["doctorName"].toString())
    }

    @Test
    fun skippingIsSentToTheServer() {
        val component = startFlow(backendRule.backend, eligibility = false)
        val activity = open(component)
        activity.tap("No, skip")

        waitFor({ "the screen to end" }) { activity.isFinishing }
        assertTrue(orderOf(component).pcpSkipped)
    }

    @Test
    fun answersThatCannotBeSentAreReported() {
        startFlow(backendRule.backend, eligibility = false)
        // The component comes from AppContainer, which startFlow set to the one it built.
        val activity = open(unnamed.AppContainer.component)
        // Closing the backend before the tap makes the skip request fail, which the screen must
        // report instead of finishing.
        backendRule.backend.close()
        activity.tap("No, skip")
        waitFor({ "the failure" }) { activity.shows("Your answers could not be sent.") }
    }
}
