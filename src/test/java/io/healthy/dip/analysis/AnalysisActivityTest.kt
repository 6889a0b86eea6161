package io.healthy.dip.analysis

import android.view.View
import android.widget.TextView
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.authentication.ServerAuthRepository
import io.healthy.dip.authentication.signIn
import io.healthy.dip.results.ResultsActivity
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.Exam
import io.healthy.urine.model.Frame
import io.healthy.urine.model.directoryForExam
import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.others.AlgorithmOutput
import io.healthy.urine.others.AlgorithmResult
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppMetadata
import unnamed.AppModule
import unnamed.AppUtils
import unnamed.CurrentOrder
import unnamed.InitializeRequest

@RunWith(RobolectricTestRunner::class)
class AnalysisActivityTest {
    @get:Rule
    val backendRule = BackendRule()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var component: AppComponent
    private val model get() = component.modelProvider.get()
    private lateinit var orderId: String

    @Before
    fun setUp() = runBlocking {
        AppContextHolder.globalContext = app
        AppUtils.appMetadata = AppMetadata()
        component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
        val server = component.serverProvider.get()
        ServerAuthRepository(server, model).signIn(backendRule.backend, "+447700900123")
        orderId = (server.initialize(InitializeRequest(emptyMap(), "", null, null, null, null)) as NetworkService.ServiceResponse.SuccessResponse).data.orderId!!
        component.orderManagerProvider.get().currentOrder = CurrentOrder(orderId)
        component.syncManagerProvider.get().isReady = true
    }

    private fun awaitUntil(check: () -> Boolean) {
        repeat(600) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (check()) return
            Thread.sleep(30)
        }
        error("condition not reached")
    }

    /** What the camera leaves once the algorithm has run: the frames, the trace and the result. */
    private fun algorithmDone(localId: String) {
        val folder = Exam.directoryForExam(localId).apply { mkdirs() }
        GZIPOutputStream(File(folder, "trace.json.gz").outputStream()).use { it.write("{}".toByteArray()) }
        val frames = (0..2).map { i ->
            val image = File(folder, "frame_$i.jpg").apply { writeBytes(ByteArray(40)) }
            Frame(i, image.name, 320, 240, image.length(), 0.0, JsonObject(emptyMap()), Frame.Settings(false), i, 0L, 0, emptyList(), image.path)
        }
        model.dispatchAndSave(Actions.AddLocalAlgoResults(AlgorithmResult(output = AlgorithmOutput(true, null, "qr", 3, true)), true, frames, "default"))
    }

    @Test
    fun theKitIdIsCheckedTheExamReachesTheBackendAndTheResultsFollow() {
        model.dispatchAndSave(Actions.StartScanSession("local-1", orderId, 1), Actions.AddColorBoardId("1234561"))
        val activity = Robolectric.buildActivity(AnalysisActivity::class.java).setup().get()
        awaitUntil { activity.chatSession.input?.isFreeText == true }

        activity.chatSession.submitText("12-34")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notice).visibility)
        assertEquals(app.getString(R.string.analysis_error_kit_id), activity.findViewById<TextView>(R.id.noticeMessage).text)
        activity.chatSession.submitText("0123456789")
        assertEquals("0123456789", model.state.examState.scanSession!!.kitId)

        algorithmDone("local-1")
        awaitUntil { model.state.examState.scanSession!!.completed }
        val examData = backendRule.backend.exams.values.single().request["examData"]!!.jsonObject
        assertEquals("0123456789", examData["kitId"]!!.jsonPrimitive.content)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notice).visibility)

        awaitUntil { activity.chatSession.input?.options?.size == 3 }
        activity.chatSession.choose(0)
        assertEquals(ResultsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
