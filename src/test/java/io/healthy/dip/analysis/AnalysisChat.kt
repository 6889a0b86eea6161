/*
 * Prepares the app state that the analysis screen expects after the camera. The constructor
 * installs a fresh AppComponent as AppContainer.component, signs in through the component's
 * server, takes the order id returned by initialize, makes that order current, marks the sync as
 * ready and starts a scan session under the local id "local-1". open, algorithmDone and
 * examThrough work on that state, and algorithmDone writes into the directory for the same
 * "local-1" exam. The top-level awaitUntil is shared by the tests in this package.
 */
package io.healthy.dip.analysis

import backend.Backend
import io.healthy.dip.authentication.ServerAuthRepository
import io.healthy.dip.authentication.signIn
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
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppMetadata
import unnamed.AppModule
import unnamed.AppUtils
import unnamed.CurrentOrder
import unnamed.InitializeRequest

/**
 * The app as the camera hands over to the analysis screen: the patient signed in, an order made by
 * init on the backend stand-in, the exam sync ready and the scan session started for the order.
 */
class AnalysisChat(backend: Backend) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh component for each instance, so state from an earlier test's component is not
     * carried over.
     */
    val component = AppComponent(AppModule(app), null)
    val model get() = component.modelProvider.get()
    /**
     * Assigned once in init, from the initialize reply.
     */
    val orderId: String

    init {
        // The global context and app metadata are set before any provider is used, since the
        // server and model are built on the next lines.
        AppContextHolder.globalContext = app
        AppUtils.appMetadata = AppMetadata()
        AppContainer.component = component
        val server = component.serverProvider.get()
        // runBlocking waits for the suspend sign-in and the initialize call; the cast throws if
        // initialize does not succeed, and !! throws if no order id is returned.
        orderId = runBlocking {
            ServerAuthRepository(server, model).signIn(backend, "+447700900123")
            (server.initialize(InitializeRequest(emptyMap(), "", null, null, null, null)) as NetworkService.ServiceResponse.SuccessResponse).data.orderId!!
        }
        component.orderManagerProvider.get().currentOrder = CurrentOrder(orderId)
        // Marking the sync ready lets the exam be sent once the algorithm results arrive.
        component.syncManagerProvider.get().isReady = true
        // The scan session and the colour board id are dispatched and saved in one call, both for
        // "local-1" and this order.
        model.dispatchAndSave(Actions.StartScanSession("local-1", orderId, 1), Actions.AddColorBoardId("1234561"))
    }

    /** The analysis screen, once its chat asks for the kit id. */
    fun open(): AnalysisActivity = Robolectric.buildActivity(AnalysisActivity::class.java).setup().get().also { activity ->
        awaitUntil { activity.chatSession.input?.isFreeText == true }
    }

    /** What the camera leaves once the algorithm has run: the frames, the trace and the result. */
    fun algorithmDone() {
        // mkdirs creates the exam folder for "local-1", the local id of the scan session started
        // in init.
        val folder = Exam.directoryForExam("local-1").apply { mkdirs() }
        // The trace holds the colour the algorithm read for each of the stick's ten patches.
        val trace = JSONObject().put("patches", JSONArray(List(10) { "#f0e4ba" }))
        // use closes the GZIP stream, which writes the gzip trailer; without it the trace file
        // would be truncated.
        GZIPOutputStream(File(folder, "trace.json.gz").outputStream()).use { it.write(trace.toString().toByteArray()) }
        // Three frames, 0 to 2, each backed by a 40-byte file whose path and length are passed to
        // Frame.
        val frames = (0..2).map { i ->
            val image = File(folder, "frame_$i.jpg").apply { writeBytes(ByteArray(40)) }
            Frame(i, image.name, 320, 240, image.length(), 0.0, JsonObject(emptyMap()), Frame.Settings(false), i, 0L, 0, emptyList(), image.path)
        }
        // Dispatching the local algorithm result together with the frames is what starts the exam
        // upload.
        model.dispatchAndSave(Actions.AddLocalAlgoResults(AlgorithmResult(output = AlgorithmOutput(true, null, "qr", 3, true)), true, frames, "default"))
    }

    /** The kit id given and the exam through to the backend: the chat offers its last options. */
    fun examThrough(): AnalysisActivity = open().also { activity ->
        activity.chatSession.submitText("0123456789")
        algorithmDone()
        // Three options mark the end of the chat, once the exam and the next flow are done.
        awaitUntil { activity.chatSession.input?.options?.size == 3 }
    }
}

fun awaitUntil(check: () -> Boolean) {
    // Up to 600 rounds of 100 ms of looper time and 30 ms of sleep: 60 s of app time and about 18
    // s of wall time before error fails the test.
    repeat(600) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        if (check()) return
        Thread.sleep(30)
    }
    error("condition not reached")
}
