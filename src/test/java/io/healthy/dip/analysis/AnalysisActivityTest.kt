package io.healthy.dip.analysis

import android.view.View
import android.widget.TextView
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.results.ResultsActivity
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.CurrentOrder

@RunWith(RobolectricTestRunner::class)
class AnalysisActivityTest {
    @get:Rule
    val backendRule = BackendRule()

    @Test
    fun theKitIdIsCheckedTheExamReachesTheBackendAndTheResultsFollow() {
        val chat = AnalysisChat(backendRule.backend)
        val activity = chat.open()

        activity.chatSession.submitText("12-34")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notice).visibility)
        assertEquals(chat.app.getString(R.string.analysis_error_kit_id), activity.findViewById<TextView>(R.id.noticeMessage).text)
        activity.chatSession.submitText("0123456789")
        assertEquals("0123456789", chat.model.state.examState.scanSession!!.kitId)

        chat.algorithmDone()
        awaitUntil { chat.model.state.examState.scanSession!!.completed }
        val examData = backendRule.backend.exams.values.single().request["examData"]!!.jsonObject
        assertEquals("0123456789", examData["kitId"]!!.jsonPrimitive.content)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notice).visibility)

        awaitUntil { activity.chatSession.input?.options?.size == 3 }
        // The next flow after the exam gives the survey.
        assertEquals("https://survey.example.com/dip", chat.model.state.clientState.surveyUrl)
        activity.chatSession.choose(0)
        assertEquals(ResultsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** The server refuses the next flow (an order it does not know): the chat stops at the error. */
    @Test
    fun aRefusedNextFlowShowsItsError() {
        val chat = AnalysisChat(backendRule.backend)
        chat.component.orderManagerProvider.get().currentOrder = CurrentOrder("unknown-order")
        val activity = chat.open()
        activity.chatSession.submitText("0123456789")
        chat.algorithmDone()

        awaitUntil { activity.findViewById<View>(R.id.notice).visibility == View.VISIBLE }
        assertEquals(chat.app.getString(R.string.analysis_error_next_flow_fatal_error), activity.findViewById<TextView>(R.id.noticeMessage).text)
        assertEquals(chat.app.getString(R.string.analysis_restart), activity.findViewById<TextView>(R.id.noticeAction).text)
        assertTrue(activity.chatSession.input?.options.isNullOrEmpty())
    }
}
