/*
 * Runs the analysis screen from the camera hand-over to the results. scan puts a picture path in a
 * system property, builds the camera screen, waits until it starts AnalysisActivity, builds that
 * screen from the intent, and waits until the chat asks for free text. AnalysisChat must be built
 * first, because it installs the component, signs in and creates the order that the camera and the
 * analysis screen then use. storedResults flattens the model's exam results into a map from patch
 * name to "value analysis", plus the results level, so that whole result sets can be compared at
 * once.
 */
package io.healthy.dip.analysis

import android.view.View
import android.widget.TextView
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.camera.CameraActivity
import io.healthy.dip.results.ResultsActivity
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.CurrentOrder

@RunWith(RobolectricTestRunner::class)
class AnalysisActivityTest {
    @get:Rule
    val backendRule = BackendRule()

    @After
    fun tearDown() {
        // Clears the picture path so that a camera screen in a later test does not read it.
        System.clearProperty("dip.camera.image")
    }

    /** The camera screen scans the picture and hands over to this screen, which asks for the kit id. */
    private fun scan(picture: String): AnalysisActivity {
        System.setProperty("dip.camera.image", picture)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // peek leaves the intent in the queue, so nextStartedActivity can take it on the next
        // line.
        awaitUntil { shadowOf(camera).peekNextStartedActivity() != null }
        val activity = Robolectric.buildActivity(AnalysisActivity::class.java, shadowOf(camera).nextStartedActivity).setup().get()
        // The free-text input is the chat's question for the kit id.
        awaitUntil { activity.chatSession.input?.isFreeText == true }
        return activity
    }

    /** Each patch's value and analysis, and the results level, as the store keeps them. */
    private fun AnalysisChat.storedResults() = model.state.resultsState.examResults!!.let { results ->
        results.results.associate { it.patch.name to "${it.value} ${it.analysis}" } + ("level" to results.interpretationConfig!!.resultsLevel.name)
    }

    @Test
    fun theKitIdIsCheckedAndEachScannedPictureReachesTheBackendForItsOwnResults() {
        // Built before scanning so that the shared component, the sign-in and the order are in
        // place.
        val chat = AnalysisChat(backendRule.backend)
        val activity = scan("stubs/camera/board.png")
        // "12-34" is rejected: the notice shows the kit id error and the scan session gets no kit
        // id.
        activity.chatSession.submitText("12-34")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notice).visibility)
        assertEquals(chat.app.getString(R.string.analysis_error_kit_id), activity.findViewById<TextView>(R.id.noticeMessage).text)
        // Ten digits are accepted and stored on the scan session.
        activity.chatSession.submitText("0123456789")
        assertEquals("0123456789", chat.model.state.examState.scanSession!!.kitId)

        awaitUntil { chat.model.state.examState.scanSession!!.completed }
        // The colour board's id is read from the picture's QR code.
        val examData = backendRule.backend.exams.values.single().request["examData"]!!.jsonObject
        assertEquals("1234561", examData["colorBoardId"]!!.jsonPrimitive.content)

        // Three options appear only after the exam has reached the backend and the next flow has
        // answered.
        awaitUntil { activity.chatSession.input?.options?.size == 3 }
        // The next flow after the exam gives the survey.
        assertEquals("https://survey.example.com/dip", chat.model.state.clientState.surveyUrl)
        // The first option opens ResultsActivity.
        activity.chatSession.choose(0)
        assertEquals(ResultsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Each patch maps to "value analysis", for example LEU to "negative NEGATIVE", and "level"
        // holds the interpretation's results level.
        val normal = mapOf("LEU" to "negative NEGATIVE", "NIT" to "negative NEGATIVE", "URO" to "normal NEGATIVE", "PRO" to "negative NEGATIVE",
            "PH" to "6.0 IRRELEVANT", "BLO" to "negative NEGATIVE", "SG" to "1.015 IRRELEVANT", "KET" to "negative NEGATIVE",
            "BIL" to "negative NEGATIVE", "GLU" to "negative NEGATIVE", "level" to "NORMAL")
        assertEquals(normal, chat.storedResults())

        // The stick with positives, scanned again for the same order.
        scan("stubs/camera/board-positive.png").chatSession.submitText("0123456789")
        awaitUntil { chat.model.state.examState.scanSession!!.completed }
        val raised = mapOf("LEU" to "moderate POSITIVE", "NIT" to "positive POSITIVE", "PH" to "7.0 IRRELEVANT", "SG" to "1.020 IRRELEVANT", "level" to "SEVERE")
        // Map + replaces the LEU, NIT, PH, SG and level entries and keeps the other six patches as
        // they were after the first scan.
        assertEquals(normal + raised, chat.storedResults())
    }

    /** The server refuses the next flow (an order it does not know): the chat stops at the error. */
    @Test
    fun aRefusedNextFlowShowsItsError() {
        val chat = AnalysisChat(backendRule.backend)
        // Replaces the order from the init with an id that the backend does not know.
        chat.component.orderManagerProvider.get().currentOrder = CurrentOrder("unknown-order")
        // Opens the analysis screen without the camera; algorithmDone below supplies what the
        // camera would have left.
        val activity = chat.open()
        activity.chatSession.submitText("0123456789")
        chat.algorithmDone()

        awaitUntil { activity.findViewById<View>(R.id.notice).visibility == View.VISIBLE }
        assertEquals(chat.app.getString(R.string.analysis_error_next_flow_fatal_error), activity.findViewById<TextView>(R.id.noticeMessage).text)
        assertEquals(chat.app.getString(R.string.analysis_restart), activity.findViewById<TextView>(R.id.noticeAction).text)
        // After the fatal error the chat offers no options to choose.
        assertTrue(activity.chatSession.input?.options.isNullOrEmpty())
    }
}
