/*
 * Runs ExamSyncManager end to end against the BackendRule backend. setUp wires a Model, Server,
 * OrderStore and the manager by hand, signs in and creates an order. scan then writes what a
 * finished scan leaves on disk and in the model. The sync runs on its own, and awaitSyncDone polls
 * until the exam state holds no pending successful exams or images. DelayProvider is replaced so
 * retry waits are recorded in waits and return at once, and onWait lets a test change network
 * conditions at a chosen retry.
 */
package io.healthy.urine.core

import android.net.ConnectivityManager
import backend.BackendRule
import io.healthy.dip.authentication.ServerAuthRepository
import io.healthy.dip.authentication.signIn
import io.healthy.urine.model.Exam
import io.healthy.urine.model.ExamState
import io.healthy.urine.model.Frame
import io.healthy.urine.model.Model
import io.healthy.urine.model.directoryForExam
import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.others.AlgorithmOutput
import io.healthy.urine.others.AlgorithmResult
import java.io.File
import java.net.ServerSocket
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.Analytics
import unnamed.AppConfiguration
import unnamed.AppContextHolder
import unnamed.AppInfoProvider
import unnamed.AppMetadata
import unnamed.AppUtils
import unnamed.ChatDependenciesFactory
import unnamed.CurrentOrder
import unnamed.DelayProvider
import unnamed.DispatchersProvider
import unnamed.InitializeRequest
import unnamed.JsonFileStore
import unnamed.OrderStore
import unnamed.PersistenceService
import unnamed.Server
import unnamed.SessionInfo

@RunWith(RobolectricTestRunner::class)
class ExamSyncManagerTest {
    @get:Rule
    val backendRule = BackendRule()

    private val context = RuntimeEnvironment.getApplication()
    private val backend get() = backendRule.backend
    private lateinit var model: Model
    private lateinit var orderStore: OrderStore
    private lateinit var orderId: String

    /** The retry waits asked for; none is waited out. */
    private val waits = mutableListOf<Long>()
    /**
     * Runs after each wait is recorded, so waits.size tells how many retries have been asked for
     * so far.
     */
    private var onWait: () -> Unit = {}

    @Before
    fun setUp() = runBlocking {
        AppContextHolder.globalContext = context
        AppUtils.appMetadata = AppMetadata()
        model = Model(PersistenceService(context))
        val server = Server(model, NetworkService(model), AppConfiguration(context))
        ServerAuthRepository(server, model).signIn(backend, "+447700900123")
        orderId = (server.initialize(InitializeRequest(emptyMap(), "", null, null, null, null)) as NetworkService.ServiceResponse.SuccessResponse).data.orderId!!
        val preferences = SessionInfo(context)
        orderStore = OrderStore(model, Analytics(), JsonFileStore(context, preferences), preferences, ChatDependenciesFactory())
        orderStore.currentOrder = CurrentOrder(orderId)
        // sleep records the wait and returns at once, so backoff never slows the test.
        val delays = object : DelayProvider() {
            override suspend fun sleep(millis: Long) {
                waits += millis
                onWait()
            }
        }
        // The manager is created and marked ready but not kept. The tests observe it only through
        // the model, the order store and the backend.
        ExamSyncManager(model, server, orderStore, DispatchersProvider(), AppInfoProvider(context, model, preferences, orderStore), delays).isReady = true
    }

    /** What the scan leaves: two frame images, the gzipped trace, and the session's actions. */
    private fun scan(validFrames: Int) {
        // validFrames goes into the algorithm output. The tests pass 3 for an exam the server
        // reads and 0 for one it cannot.
        val localId = "local-1"
        val directory = Exam.directoryForExam(localId).apply { mkdirs() }
        // The trace holds the colour the algorithm read for each of the stick's ten patches.
        val trace = JSONObject().put("patches", JSONArray(List(10) { "#f0e4ba" }))
        GZIPOutputStream(File(directory, "trace.json.gz").outputStream()).use { it.write(trace.toString().toByteArray()) }
        // The images are 50 and 51 bytes long, so the test can match each uploaded image to its
        // file by size.
        val frames = (0..1).map { i ->
            val image = File(directory, "frame$i.jpg").apply { writeBytes(ByteArray(50 + i)) }
            Frame(i, image.name, 10, 10, image.length(), 0.0, JsonObject(emptyMap()), Frame.Settings(true), i, 0L, i, emptyList(), image.path)
        }
        // The actions are dispatched and saved together in order: the session, its board and kit
        // ids, then local results with both frames. Together they give the sync an exam to send.
        model.dispatchAndSave(
            Actions.StartScanSession(localId, orderId, 1),
            Actions.AddColorBoardId("CB-1236"),
            Actions.AddKitId("KIT-77"),
            Actions.AddLocalAlgoResults(AlgorithmResult(output = AlgorithmOutput(true, null, null, validFrames, true)), true, frames, null),
        )
    }

    /**
     * Polls for up to 20 seconds and drains the main looper each round. It returns once
     * successfulExams and images are both empty, and on timeout fails with the exam state in the
     * message.
     */
    private fun awaitSyncDone() {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            with(model.state.examState) { if (successfulExams.isEmpty() && images.isEmpty()) return }
            Thread.sleep(10)
        }
        error("Sync did not finish: ${model.state.examState}")
    }

    @Test
    fun examGoesThroughEveryStepAndItsImagesAreUploaded() {
        scan(validFrames = 3)
        awaitSyncDone()

        val exam = backend.exams.values.single()
        val examData = exam.request["examData"]!!.jsonObject
        assertEquals("KIT-77", examData["kitId"]!!.jsonPrimitive.content)
        assertEquals(setOf("frame0.jpg", "frame1.jpg"), examData["imageDetails"]!!.jsonObject.keys)
        assertNotNull(exam.trace)
        // The backend records each image by byte size, matching the files written in scan.
        assertEquals(mapOf("frame0.jpg" to 50, "frame1.jpg" to 51), exam.images)
        val session = model.state.examState.scanSession!!
        assertTrue(session.completed)
        assertEquals(10, session.examResults!!.results.size)
        assertEquals(10, model.state.resultsState.examResults!!.results.size)
        assertEquals(CurrentOrder.ExamStatus.HAS_RESULTS, orderStore.currentOrder!!.status)
        // A sync that meets no failures asks for no retry wait.
        assertEquals(emptyList<Long>(), waits)
    }

    @Test
    fun noNetworkAndConnectionFailuresAreRetriedAfterGrowingWaits() {
        val network = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Sync starts with no active network. The server URL also points at a port that was bound
        // and released at once, so requests to it fail to connect.
        network.setDefaultNetworkActive(false)
        val serverUrl = System.getProperty("dip.server.url")
        System.setProperty("dip.server.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        // The network comes back after the second wait, and the real URL is restored after the
        // fifth.
        onWait = {
            if (waits.size == 2) network.setDefaultNetworkActive(true)
            if (waits.size == 5) System.setProperty("dip.server.url", serverUrl)
        }
        scan(validFrames = 3)
        awaitSyncDone()

        // The waits double from 1000 ms and stop growing at 8000 ms, giving five retries before
        // the upload gets through.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 8000L), waits)
        assertTrue(model.state.examState.scanSession!!.completed)
    }

    @Test
    fun anExamTheServerCannotReadFailsAndCancelsTheOrder() {
        // Zero valid frames makes the server unable to read the exam. The session ends with
        // RESULTS_FAILED and no results, and the order moves to ALGO_ERROR.
        scan(validFrames = 0)
        awaitSyncDone()

        val session = model.state.examState.scanSession!!
        assertEquals(ExamState.ScanSession.Error.RESULTS_FAILED, session.error)
        assertNull(session.examResults)
        assertEquals(CurrentOrder.ExamStatus.ALGO_ERROR, orderStore.currentOrder!!.status)
        // The failed exam's images still go up.
        assertEquals(2, backend.exams.values.single().images.size)
    }
}
