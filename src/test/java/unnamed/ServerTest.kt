/*
 * Runs `Server` calls end to end against the fake backend from `BackendRule`, checking both the
 * typed responses and the state the backend keeps. The calls cover orders, flow configuration,
 * troubleshooting, questionnaires, PCP status, exams, uploads, results, measurements and server
 * logging. `setUp` sets the global context, builds a `Model` and a `Server` over it, and signs in,
 * so every call in a test carries that session. The last test builds a second model with a forged
 * token to show that calls without a valid session are refused.
 */
package unnamed

import backend.BackendRule
import io.healthy.dip.authentication.ServerAuthRepository
import io.healthy.dip.authentication.signIn
import io.healthy.dip.troubleshooting.TroubleshootingRepository.UpdateResult
import io.healthy.urine.core.AddExamRequest
import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.core.NetworkService
import io.healthy.urine.core.NetworkService.ServiceResponse
import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.model.ExamImage
import io.healthy.urine.model.Model
import io.healthy.urine.model.ResultsState.ExamResults.Analysis
import io.healthy.urine.model.ResultsState.ExamResults.InterpretationConfig
import java.io.File
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule
    val backendRule = BackendRule()

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var model: Model
    private lateinit var server: Server

    /**
     * A getter, so the backend is looked up when a test uses it, inside the rule, not when the
     * class is constructed.
     */
    private val backend get() = backendRule.backend

    @Before
    fun setUp() = runBlocking {
        AppContextHolder.globalContext = context
        model = Model(PersistenceService(context))
        server = Server(model, NetworkService(model), AppConfiguration(context))
        ServerAuthRepository(server, model).signIn(backend, "+447700900123")
        // Makes the block's value `Unit`, so the method compiles to the `void` return JUnit needs
        // for `@Before`.
        Unit
    }

    /**
     * Opens a fresh order in "ELIGIBILITY" status and returns its id; the casts fail the test on
     * any non-success answer.
     */
    private suspend fun newOrder(): String =
        server.initialize(InitializeRequest(mapOf("appLanguage" to "en"), "pharmacy", null, "ELIGIBILITY", null, null))
            .let { (it as ServiceResponse.SuccessResponse).data.orderId!! }

    @Test
    fun orderIsInitializedConfiguredAndItsStatusUpdated() = runBlocking {
        val init = (server.initialize(InitializeRequest(mapOf("appLanguage" to "en"), "pharmacy", null, "ELIGIBILITY", null, 1L)) as ServiceResponse.SuccessResponse).data
        val orderId = init.orderId!!
        assertEquals(true, init.hasBloodPressureOption)
        // The backend stores the status the order was opened with.
        assertEquals("ELIGIBILITY", backend.orders.getValue(orderId).status)
        // The same order comes back when the app names it.
        assertEquals(orderId, (server.initialize(InitializeRequest(emptyMap(), "", orderId, null, null, null)) as ServiceResponse.SuccessResponse).data.orderId)

        val configuration = (server.getFlowConfiguration() as ServiceResponse.SuccessResponse).data
        // The configuration comes back decoded with manual white balance turned on.
        assertTrue(configuration.manualWhiteBalanceEnabled)

        // Maps the server's answer to `UpdateResult`: SUCCESS for a known order, whose status the
        // backend then holds, and FAILURE for an unknown one.
        val troubleshooting = TroubleshootingRepositoryImpl(server)
        assertEquals(UpdateResult.SUCCESS, troubleshooting.updateOrderStatus(orderId, "DEVICE_ISSUE"))
        assertEquals("DEVICE_ISSUE", backend.orders.getValue(orderId).status)
        assertEquals(UpdateResult.FAILURE, troubleshooting.updateOrderStatus("no-such-order", "DEVICE_ISSUE"))
    }

    @Test
    fun questionnairesAreFetchedAndAnswered() = runBlocking {
        val orderId = newOrder()
        // One call returns both questionnaires, each with its id, version and questions.
        val questionnaires = (server.getQuestions(GetQuestionnairesRequest(orderId)) as ServiceResponse.SuccessResponse).data
        val eligibility = questionnaires.eligibility
        val symptoms = questionnaires.symptoms
        assertEquals("eligibility", eligibility.id)
        assertEquals(2, symptoms.questions.size)

        // Answers are tied to each questionnaire's id and version, and values may be lists,
        // numbers or strings.
        val answers = SetQuestionnaireAnswersRequest(
            orderId,
            symptoms = QuestionnaireAnswers(symptoms.id, symptoms.version, mapOf("symptoms" to listOf("Fever"))),
            eligibility = QuestionnaireAnswers(eligibility.id, eligibility.version, mapOf("age" to 34, "pregnant" to "No")),
        )
        assertTrue(server.setQuestionnaireAnswers(answers) is ServiceResponse.SuccessResponse)
        val stored = backend.orders.getValue(orderId).answers!!
        // The backend keeps the eligibility answers under "eligibility" then "answers", and the
        // number 34 reads back as the primitive "34".
        assertEquals("34", stored["eligibility"]!!.jsonObject["answers"]!!.jsonObject["age"]!!.jsonPrimitive.content)
        // Answers to an outdated questionnaire are refused.
        val outdated = answers.copy(symptoms = answers.symptoms.copy(version = 0))
        // Version 0 no longer matches, and the server answers `PreconditionFailed`.
        assertTrue(server.setQuestionnaireAnswers(outdated) is ServiceResponse.PreconditionFailed)

        // A blank answer is judged invalid; the same questionnaire accepts "34" when the field is
        // named in the context.
        val blank = server.answerRemoteValidation(RemoteValidationRequest(eligibility.id, eligibility.version, " ", null))
        assertFalse((blank as ServiceResponse.SuccessResponse).data.valid)
        val given = server.answerRemoteValidation(RemoteValidationRequest(eligibility.id, eligibility.version, "34", mapOf("field" to "age")))
        assertTrue((given as ServiceResponse.SuccessResponse).data.valid)

        val pcp = (server.getPcpQuestionnaire(PcpQuestionnaireRequest(orderId)) as ServiceResponse.SuccessResponse).data.pcp
        assertEquals("pcp", pcp.id)
        // Local helper so the status can be read again after each step.
        suspend fun pcpStatus() = (server.getPcpConfirmationStatus() as ServiceResponse.SuccessResponse).data.status
        // PCP status moves from NOT_SUBMITTED to SKIPPED when skipped, then to PENDING once
        // answers are sent.
        assertEquals("NOT_SUBMITTED", pcpStatus())
        assertTrue(server.setPcpSkipped(SetPcpSkippedRequest(orderId)) is ServiceResponse.SuccessResponse)
        assertEquals("SKIPPED", pcpStatus())
        val pcpAnswers = SetPcpAnswersRequest(orderId, QuestionnaireAnswers(pcp.id, pcp.version, mapOf("doctorName" to "Dr Who")))
        assertTrue(server.setPcpAnswers(pcpAnswers) is ServiceResponse.SuccessResponse)
        assertEquals("PENDING", pcpStatus())
    }

    /**
     * Fixed device and app data around a client algorithm result; only success and boundary error
     * change, and the timestamp comes back later as the result date.
     */
    private fun examRequest(orderId: String, success: Boolean, boundaryError: String? = null) = AddExamRequest(
        AddExamRequest.ExamData(
            "dip", "maker", "phone", "android", "15", "device", "dip_e2e", "7.4.0", orderId, 1, emptyMap(), 1_700_000_000_000,
        ),
        AddExamRequest.AlgoData("A8_1", "ACON_10", "2291", AddExamRequest.AlgoData.ClientAlgoOutput(success, false, boundaryError, validFrames = 3)),
    )

    @Test
    fun examIsAddedUploadedAndGetsResults() = runBlocking {
        val orderId = newOrder()
        val examId = (server.addExam(examRequest(orderId, success = true)) as ServiceResponse.SuccessResponse).data.examId

        // A 100-byte file; the backend records uploads by file name and size.
        val image = File(context.filesDir, "frame1.jpg").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        assertTrue(server.uploadImage(UploadRequest(ExamImage(image.path, "local", examId))) is ServiceResponse.SuccessResponse)
        assertEquals(100, backend.exams.getValue(examId).images["frame1.jpg"])
        // The patches' colours as the algorithm measures them, near the colours of their scales.
        val colors = listOf("#a580b2", "#f4e6d4", "#f2d0a6", "#dae07e", "#a2ae50", "#e8c456", "#8e8a54", "#e8ccac", "#f0e2bc", "#7ac4b8")
        // A gzipped JSON trace holding the measured patch colours, from which the backend derives
        // the results checked below.
        val trace = File(context.filesDir, "trace.json.gz").apply {
            GZIPOutputStream(outputStream()).use { it.write(JSONObject().put("patches", JSONArray(colors)).toString().toByteArray()) }
        }
        assertTrue(server.uploadTrace(UploadTraceRequest(trace, examId)) is ServiceResponse.SuccessResponse)
        // An unreadable file is refused before any call.
        val missing = UploadTraceRequest(File(context.filesDir, "none.gz"), examId)
        // The refusal comes back as a client error with that exact message.
        assertEquals(ServiceResponse.ClientError("Trace GZip file not readable"), server.uploadTrace(missing))

        // The backend accepts one board code and refuses the other, both as successful answers
        // whose `valid` flag differs.
        assertTrue((server.validateColorBoardQr(ValidateColorBoardQrRequest("CB-1236")) as ServiceResponse.SuccessResponse).data.valid)
        assertFalse((server.validateColorBoardQr(ValidateColorBoardQrRequest("CB-1234")) as ServiceResponse.SuccessResponse).data.valid)

        val results = (server.getExamResults(ExamResultsRequest(examId)) as ServiceResponse.SuccessResponse).data
        assertNull(results.error)
        // All ten analytes come back, each with a level and an analysis: LEU positive, NIT
        // negative, PH and SG irrelevant.
        assertEquals(10, results.results!!.size)
        assertEquals(GetResultsResponse.Result("moderate", Analysis.POSITIVE), results.results!!.getValue("LEU"))
        assertEquals(GetResultsResponse.Result("negative", Analysis.NEGATIVE), results.results!!.getValue("NIT"))
        assertEquals(GetResultsResponse.Result("7.0", Analysis.IRRELEVANT), results.results!!.getValue("PH"))
        assertEquals(GetResultsResponse.Result("1.020", Analysis.IRRELEVANT), results.results!!.getValue("SG"))
        assertEquals(InterpretationConfig(InterpretationConfig.ResultsLevel.MODERATE, true), results.interpretationConfig)
        // The result date equals the exam timestamp sent in the request.
        assertEquals(1_700_000_000_000, results.resultDate)
        val failedExamId = (server.addExam(examRequest(orderId, success = false, "stickShadow")) as ServiceResponse.SuccessResponse).data.examId
        // A failed exam returns its boundary error as the results' `error`.
        assertEquals("stickShadow", (server.getExamResults(ExamResultsRequest(failedExamId)) as ServiceResponse.SuccessResponse).data.error)
        // An unknown exam id maps to `NotFound`.
        assertTrue(server.getExamResults(ExamResultsRequest("no-such-exam")) is ServiceResponse.NotFound)

        assertTrue(server.addMeasurement(BloodPressure(121, 79, 64)) is ServiceResponse.SuccessResponse)
        // The backend stores the systolic value 121 under "systole".
        assertEquals("121", backend.measurements.single().second["systole"]!!.jsonPrimitive.content)
    }

    @Test
    fun eventsGoToTheServerLogAndCallsWithoutSessionAreRefused() = runBlocking {
        // The writer replaces the placeholder "LOCALID" in the text with its value "42" and sends
        // WARNING as "warning".
        ServerLogWriter(server, model).write(LogEvent("Exam LOCALID uploaded", mapOf("LOCALID" to "42")), Severity.WARNING)
        // The app's own start logs go to the same intake.
        val line = backend.logs.single { it["message"]!!.jsonPrimitive.content == "Exam 42 uploaded" }
        assertEquals("warning", line["level"]!!.jsonPrimitive.content)
        val metadata = line["metadata"] as JsonObject
        // Metadata carries the model's global and patient ids as JSON primitives.
        assertEquals(JsonPrimitive(model.state.clientState.globalId), metadata["globalId"])
        assertEquals(JsonPrimitive(model.state.clientState.patientId), metadata["patientId"])

        // A separate model whose session token was never issued by the backend.
        val stranger = Model(PersistenceService(context)).apply { dispatch(Actions.UpdateSessionToken("forged")) }
        val forged = Server(stranger, NetworkService(stranger), AppConfiguration(context))
        // The backend refuses the forged token, and the server maps that refusal to
        // `Unauthorized`.
        assertTrue(forged.getFlowConfiguration() is ServiceResponse.Unauthorized)
    }
}
