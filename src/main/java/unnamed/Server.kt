/*
 * Builds and runs the app's HTTP calls to its backend and turns each reply into a typed
 * NetworkService.ServiceResponse. Each public method maps its request object to a URL from
 * AppConfiguration, an HttpMethod and one payload form: a fields map, a JSON string body or raw
 * file bytes. It then hands these to perform, which attaches the session token read from Model
 * unless authorized is false. For GET, perform moves String fields into query parameters, runs the
 * call through NetworkService, and lets parseResponse map the status code to a ServiceResponse
 * subtype. withRetry is a separate wrapper that callers can put around any of these calls to
 * repeat the ones that did not end in a final outcome.
 */
package unnamed

import android.os.Build
import io.healthy.dip.BuildConfig
import io.healthy.dip.R
import io.healthy.urine.core.AddExamRequest
import io.healthy.urine.core.AddExamResponse
import io.healthy.urine.core.AddMeasurementResponse
import io.healthy.urine.core.CreatePatientResponse
import io.healthy.urine.core.DataDogLogResponse
import io.healthy.urine.core.FlowConfigurationResponse
import io.healthy.urine.core.GetPcpConfirmationStatusResponse
import io.healthy.urine.core.GetPcpQuestionnaireResponse
import io.healthy.urine.core.GetQuestionnairesResponse
import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.core.GetSessionTokenResponse
import io.healthy.urine.core.HttpRequest
import io.healthy.urine.core.HttpRequest.HttpMethod
import io.healthy.urine.core.InitResponse
import io.healthy.urine.core.NetworkService
import io.healthy.urine.core.NextFlowResponse
import io.healthy.urine.core.PatientIdentityVerificationResponse
import io.healthy.urine.core.PinCodeValidationResponse
import io.healthy.urine.core.RemoteFormValidationResponse
import io.healthy.urine.core.SendVerificationCodeResponse
import io.healthy.urine.core.SetPcpAnswersResponse
import io.healthy.urine.core.SetPcpSkippedResponse
import io.healthy.urine.core.SetQuestionnaireAnswersResponse
import io.healthy.urine.core.UpdateOrderStatusResponse
import io.healthy.urine.core.UploadImageResponse
import io.healthy.urine.core.UploadTraceResponse
import io.healthy.urine.core.ValidateColorBoardQrResponse
import io.healthy.urine.model.ExamImage
import io.healthy.urine.model.Model
import io.healthy.urine.model.file
import io.healthy.urine.model.json
import java.io.File
import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import org.json.JSONObject

/**
 * Keeps no mutable state of its own; the token and the global ID are read from model on each use,
 * so a Server built before login still sends a token stored later.
 */
class Server(
    private val model: Model,
    private val networkService: NetworkService,
    private val appConfiguration: AppConfiguration,
) {
    /**
     * Passed as timeoutMillis into every HttpRequest built by perform; 15_000 ms is 15 seconds,
     * the same for uploads and small GETs.
     */
    private val timeoutMillis: Long = 15_000

    /**
     * Read fresh on each access; a null value means perform sends the request with no session
     * token even when authorized is true.
     */
    private val sessionToken: String?
        get() = model.state.clientState.sessionToken

    /**
     * The caller's metadata map is copied before globalId is added, so it is never changed; when
     * metadata is null no globalId is added and "metadata" is sent as null.
     */
    suspend fun sendDataDogLog(dataDogLog: DataDogLog): NetworkService.ServiceResponse<DataDogLogResponse> {
        // Add the global ID to the log's metadata
        val metadata = dataDogLog.metadata?.toMutableMap()?.apply {
            // put replaces any "globalId" key the caller already set in metadata.
            put("globalId", model.state.clientState.globalId)
        }
        // Device model, OS string and timestamp are taken at the moment this map is built, so the
        // timestamp is when the log was sent, not when the event happened.
        val body = mutableMapOf(
            "level" to dataDogLog.level,
            "message" to dataDogLog.message,
            "metadata" to metadata,
            "appVersion" to BuildConfig.VERSION_NAME,
            "appName" to AppContextHolder.globalContext.getString(R.string.app_name),
            "category" to dataDogLog.category,
            "deviceModel" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "os" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "timestamp" to System.currentTimeMillis(),
        )
        // The log intake has its own URL setting, apart from the API base. perform still attaches
        // the session token because authorized defaults to true.
        return perform(
            url = appConfiguration.logsUrl,
            method = HttpMethod.POST,
            fields = prepareFields(body),
        )
    }

    /**
     * Get flow configuration from the server
     * GET /flow-configuration
     */
    suspend fun getFlowConfiguration(): NetworkService.ServiceResponse<FlowConfigurationResponse> =
        perform(url = appConfiguration.url("flow-configuration"), method = HttpMethod.GET)

    /**
     * A GET with no fields, so perform adds no query parameters and the exam is chosen only by the
     * id in the path.
     */
    suspend fun getExamResults(request: ExamResultsRequest): NetworkService.ServiceResponse<GetResultsResponse> =
        perform(
            url = appConfiguration.url(
                "getExamResults/${request.examId}",
            ),
            method = HttpMethod.GET,
        )

    /**
     * Takes no argument; the only caller-specific data sent is the session token that perform
     * attaches because authorized defaults to true.
     */
    suspend fun getPcpConfirmationStatus(): NetworkService.ServiceResponse<GetPcpConfirmationStatusResponse> =
        perform(url = appConfiguration.url("getPcpConfirmationStatus"), method = HttpMethod.GET)

    /**
     * Validate pin code
     * POST validate-verification-code
     */
    suspend fun validatePinCode(validationRequest: PinCodeRequest): NetworkService.ServiceResponse<PinCodeValidationResponse> =
        perform(
            url = appConfiguration.verificationUrl("validate-verification-code"),
            method = HttpMethod.POST,
            fields = mapOf(
                "phoneNumber" to validationRequest.phoneNumber,
                "code" to validationRequest.code,
            ),
            authorized = false,
        )

    /**
     * Validate ColorBoard QR code
     * GET validateColorBoardQr/{qrId}
     */
    suspend fun validateColorBoardQr(request: ValidateColorBoardQrRequest): NetworkService.ServiceResponse<ValidateColorBoardQrResponse> =
        perform(
            url = appConfiguration.url("validateColorBoardQr/${request.qrId}"),
            method = HttpMethod.GET,
        )

    /**
     * Send verification code to phone number
     */
    suspend fun sendVerificationCode(request: VerificationCodeRequest): NetworkService.ServiceResponse<SendVerificationCodeResponse> =
        perform(
            url = appConfiguration.verificationUrl("send-verification-code"),
            method = HttpMethod.POST,
            fields = mapOf(
                "phoneNumber" to request.phoneNumber,
            ),
            authorized = false,
        )

    /**
     * Verify patient identity with date of birth
     * POST patient-identity-verification
     */
    suspend fun verifyPatientIdentity(request: PatientIdentityRequest): NetworkService.ServiceResponse<PatientIdentityVerificationResponse> =
        perform(
            url = appConfiguration.url("patient-identity-verification"),
            method = HttpMethod.POST,
            fields = mapOf(
                "dateOfBirth" to request.dateOfBirth,
            ),
        )

    /**
     * Send exam data to server
     */
    suspend fun addExam(addExamRequest: AddExamRequest): NetworkService.ServiceResponse<AddExamResponse> {
        // The path keeps its trailing slash, so the final URL ends in "addExam/".
        val url = appConfiguration.url("addExam/")
        // The request is serialized with the shared json instance and sent as a string body, so
        // perform gets no fields and HttpRequest gets an empty fields map.
        val body = json.encodeToString(AddExamRequest.serializer(), addExamRequest)
        // Sent with the session token attached, since authorized is left at its default.
        return perform(
            url = url,
            method = HttpMethod.POST,
            body = body,
        )
    }

    /**
     * UpdateOrderStatus to server
     */
    suspend fun updateOrderStatus(request: UpdateOrderStatusRequest): NetworkService.ServiceResponse<UpdateOrderStatusResponse> =
        perform(
            url = appConfiguration.url("updateOrderStatus/${request.orderId}"),
            method = HttpMethod.POST,
            fields = mapOf(
                "status" to request.status,
            ),
        )

    /**
     * Upload image file to server
     * POST uploadImage/{examId}/{fileName}
     */
    suspend fun uploadImage(request: UploadRequest): NetworkService.ServiceResponse<UploadImageResponse> {
        // The cast runs before perform, so an image that is not an ExamImage throws
        // ClassCastException to the caller instead of becoming a ServiceResponse.
        val examImage = request.image as ExamImage
        // Checking readability first avoids a network call that could only fail on the read.
        if (!examImage.file.canRead()) {
            // withRetry treats ClientError as final, so an unreadable file is never retried.
            return NetworkService.ServiceResponse.ClientError("Exam image file not readable")
        }
        // Extract filename from path
        val fileName = examImage.path.substringAfterLast(File.separatorChar)
        // The exam ID and file name both go into the path, so the server gets them without any
        // fields.
        val url = appConfiguration.url(
            "uploadImage/${examImage.examId}/$fileName",
        )
        // readBytes loads the whole file into memory and runs while the arguments are evaluated,
        // outside perform's try, so a read IOException reaches the caller directly.
        return perform(
            url = url,
            method = HttpMethod.POST,
            payload = examImage.file.readBytes(),
        )
    }

    /**
     * Follows the same order as uploadImage: check readability, build the URL from the id, then
     * send the file bytes raw.
     */
    suspend fun uploadTrace(request: UploadTraceRequest): NetworkService.ServiceResponse<UploadTraceResponse> {
        // An unreadable file ends the call here with ClientError, which withRetry returns at once.
        if (!request.file.canRead()) {
            // Returned before any URL is built or network call is made.
            return NetworkService.ServiceResponse.ClientError("Trace GZip file not readable")
        }
        // Only the request id identifies the trace on the server; no file name is sent.
        val url = appConfiguration.url(
            "uploadTrace/${request.id}",
        )
        // As in uploadImage, the bytes are read before perform runs, so a read failure throws to
        // the caller.
        return perform(
            url = url,
            method = HttpMethod.POST,
            payload = request.file.readBytes(),
        )
    }

    /**
     * Add new measurement to server
     * POST /addMeasurement
     */
    suspend fun addMeasurement(request: BloodPressure): NetworkService.ServiceResponse<AddMeasurementResponse> {
        // The measurement type is fixed here, so this method only ever sends blood pressure.
        val url = appConfiguration.url("addMeasurement")
        // The three readings are nested under "values" rather than sent at the top level.
        val body = mapOf(
            "systole" to request.systole,
            "diastole" to request.diastole,
            "pulse" to request.pulse,
        )
        // The JSON sent has the shape {"type": "blood_pressure", "values": {"systole": ...,
        // "diastole": ..., "pulse": ...}}.
        val fields = mapOf(
            "type" to "blood_pressure",
            "values" to body,
        )
        // A POST, so the nested map is passed on as fields and is not turned into query
        // parameters.
        return perform(
            url = url,
            method = HttpMethod.POST,
            fields = fields,
        )
    }

    /**
     * Answer remote validation
     * POST /answerRemoteValidation
     */
    suspend fun answerRemoteValidation(request: RemoteValidationRequest): NetworkService.ServiceResponse<RemoteFormValidationResponse> {
        // Unlike the other questionnaire calls, this one puts no id in the path; the questionnaire
        // is named inside the fields.
        val url = appConfiguration.url("answerRemoteValidation")
        // The fields go through prepareFields before perform, as in sendDataDogLog.
        return perform(
            url = url,
            method = HttpMethod.POST,
            fields = prepareFields(
                mapOf(
                    "questionnaireId" to request.questionnaireId,
                    "questionnaireVersion" to request.questionnaireVersion,
                    "answer" to request.answer,
                    "params" to request.params,
                ),
            ),
        )
    }

    /**
     * Update questionnaire answers on the server
     * POST setQuestionnaireAnswers/{id}
     */
    suspend fun setQuestionnaireAnswers(request: SetQuestionnaireAnswersRequest): NetworkService.ServiceResponse<SetQuestionnaireAnswersResponse> {
        // The id in the path picks the record; both questionnaires are sent together in one POST.
        val url = appConfiguration.url(
            "setQuestionnaireAnswers/${request.id}",
        )
        // Symptoms and eligibility use the same three keys, so the server gets two objects of the
        // same shape.
        val symptomsAnswers = mapOf(
            "questionnaireVersion" to request.symptoms.version,
            "questionnaireId" to request.symptoms.questionnaireId,
            "answers" to request.symptoms.answers,
        )
        // Built exactly like symptomsAnswers but from request.eligibility.
        val eligibilityAnswers = mapOf(
            "questionnaireVersion" to request.eligibility.version,
            "questionnaireId" to request.eligibility.questionnaireId,
            "answers" to request.eligibility.answers,
        )
        // The body is {"symptoms": {...}, "eligibility": {...}}, with each value holding
        // questionnaireVersion, questionnaireId and answers.
        return perform(
            url = url,
            method = HttpMethod.POST,
            fields = mapOf(
                "symptoms" to symptomsAnswers,
                "eligibility" to eligibilityAnswers,
            ),
        )
    }

    /**
     * Get questions from the server
     * GET questions/{id}?deviceOsType=android&appVersion={appVersion}
     */
    suspend fun getQuestions(request: GetQuestionnairesRequest): NetworkService.ServiceResponse<GetQuestionnairesResponse> =
        perform(
            url = appConfiguration.url(
                "questions/${request.orderId}?deviceOsType=android&appVersion=${BuildConfig.VERSION_NAME}",
            ),
            method = HttpMethod.GET,
        )

    /**
     * Get the PCP questionnaire from the server
     * GET pcp-questionnaire/{id}
     */
    suspend fun getPcpQuestionnaire(request: PcpQuestionnaireRequest): NetworkService.ServiceResponse<GetPcpQuestionnaireResponse> =
        perform(
            url = appConfiguration.url(
                "pcp-questionnaire/${request.id}",
            ),
            method = HttpMethod.GET,
        )

    /**
     * Get the flow after the exam from the server
     * GET nextFlow/{id}
     */
    suspend fun getNextFlow(request: NextFlowRequest): NetworkService.ServiceResponse<NextFlowResponse> =
        perform(
            url = appConfiguration.url(
                "nextFlow/${request.id}",
            ),
            method = HttpMethod.GET,
        )

    /**
     * Get session token from server
     */
    suspend fun fetchSessionToken(request: SessionTokenRequest): NetworkService.ServiceResponse<GetSessionTokenResponse> =
        perform(
            url = appConfiguration.authUrl("session-token"),
            method = HttpMethod.GET,
            fields = mapOf(
                "session_nonce" to request.sessionNonce,
                "phone_number" to request.phoneNumber,
            ),
            authorized = false,
        )

    /**
     * Create patient on server
     */
    suspend fun createPatient(request: PatientRequest): NetworkService.ServiceResponse<CreatePatientResponse> =
        perform(
            url = appConfiguration.authUrl("create-patient"),
            method = HttpMethod.POST,
            fields = mapOf(
                "sessionNonce" to request.sessionNonce,
                "phoneNumber" to request.phoneNumber,
            ),
            authorized = false,
        )

    /**
     * Initialize session with server
     */
    suspend fun initialize(request: InitializeRequest): NetworkService.ServiceResponse<InitResponse> {
        // The initialization call goes to the main API base, not to authUrl or verificationUrl.
        val url = appConfiguration.url("init")
        // Copied so the caller's map is not changed; the puts below run after the copy, so they
        // replace any same-named keys from request.fields.
        val fields = request.fields.toMutableMap()

        // An empty partner string is left out entirely rather than sent as "".
        if (request.partner.isNotEmpty()) {
            // Written after the copy, so this value wins over any "partner" key already in
            // request.fields.
            fields["partner"] = request.partner
        }

        // Each optional value below is added only when it is not null, so null is never sent for
        // these keys.
        request.orderId?.let {
            // Like the other optional keys, a non-null value here replaces a key of the same name
            // from request.fields.
            fields["orderId"] = it
        }

        // A null status is left out rather than sent as null.
        request.status?.let {
            // Replaces any "status" key from request.fields.
            fields["status"] = it
        }

        // A null externalPartnerId is left out rather than sent as null.
        request.externalPartnerId?.let {
            // Replaces any "externalPartnerId" key from request.fields.
            fields["externalPartnerId"] = it
        }

        // A null expiration is left out rather than sent as null.
        request.expiration?.let {
            // Replaces any "expiration" key from request.fields.
            fields["expiration"] = it
        }

        // Sent with the session token if one is stored, since authorized is left at its default.
        return perform(
            url = url,
            method = HttpMethod.POST,
            fields = fields,
        )
    }

    /**
     * Set answers from PCP (Primary Care Physician) questionnaire
     * POST pcp-answers/{id}
     */
    suspend fun setPcpAnswers(request: SetPcpAnswersRequest): NetworkService.ServiceResponse<SetPcpAnswersResponse> {
        // The id in the path picks the record the PCP answers belong to.
        val url = appConfiguration.url(
            "pcp-answers/${request.id}",
        )
        // Same three-key shape as the questionnaire answers in setQuestionnaireAnswers.
        val pcpData = mapOf(
            "questionnaireVersion" to request.pcp.version,
            "questionnaireId" to request.pcp.questionnaireId,
            "answers" to request.pcp.answers,
        )
        // The body is {"pcp": {...}}, with a single nested object.
        return perform(
            url = url,
            method = HttpMethod.POST,
            fields = mapOf(
                "pcp" to pcpData,
            ),
        )
    }

    /**
     * Skip PCP (Primary Care Physician) questionnaire
     * POST skippedPcp/{id}
     */
    suspend fun setPcpSkipped(request: SetPcpSkippedRequest): NetworkService.ServiceResponse<SetPcpSkippedResponse> =
        perform(
            url = appConfiguration.url(
                "skippedPcp/${request.id}",
            ),
            method = HttpMethod.POST,
        )

    // --- Helpers ---

    suspend fun <T> withRetry(
        maxRetries: Int = 6,
        initialDelay: Long = 2000,
        maxDelay: Long = 8000,
        backoffFactor: Double = 2.0,
        initialWait: Long? = null,
        onRetry: ((retryCount: Int) -> Unit)? = null,
        block: suspend () -> T,
    ): T {
        // This wait happens once before the first attempt and is not counted as a retry or
        // followed by onRetry.
        if (initialWait != null) {
            // Suspends without blocking a thread, so the calling coroutine can still be cancelled
            // during the wait.
            kotlinx.coroutines.delay(initialWait)
        }

        // With the defaults the waits are 2000, 4000, 8000, 8000 and 8000 ms, which is 30 s in
        // total across 6 calls.
        var currentDelay = initialDelay
        // The loop makes maxRetries - 1 attempts and the line after it makes one more, so block
        // runs maxRetries times; with maxRetries at 1 or less the loop does nothing and block runs
        // once.
        repeat(maxRetries - 1) { attempt ->
            AppLog.debug("With retry sending : $block")
            // Each attempt calls block anew, so block must build a fresh request every time.
            val result = block()

            // Any result not listed here is retried, such as ServerFailure, Empty, NoInternet,
            // ConnectionFailure, Failure and UnexpectedFailure; a result that is not a
            // ServiceResponse at all is always retried.
            when {
                // Success and each decoded client error count as final; Timeout here is the 440
                // mapping from parseResponse, not a network timeout.
                result is NetworkService.ServiceResponse.SuccessResponse<*> ||
                    result is NetworkService.ServiceResponse.BadRequest ||
                    result is NetworkService.ServiceResponse.Unauthorized ||
                    result is NetworkService.ServiceResponse.Forbidden ||
                    result is NetworkService.ServiceResponse.NotFound ||
                    result is NetworkService.ServiceResponse.Conflict ||
                    result is NetworkService.ServiceResponse.PreconditionFailed ||
                    result is NetworkService.ServiceResponse.Timeout ||
                    result is NetworkService.ServiceResponse.ClientError -> {
                    // repeat is inline, so this return leaves withRetry itself, not just the
                    // current iteration.
                    return result
                }
            }

            // attempt counts from 0, so the first retry is reported as 1.
            val currentRetry = attempt + 1
            // Called before the wait, so a caller can show that a retry is coming.
            onRetry?.invoke(currentRetry)

            // Logs the wait that is about to happen, before currentDelay grows for the next round.
            AppLog.debug("withRetry retrying in $currentDelay ms")

            // Suspends between attempts; cancelling the coroutine stops the retries here.
            kotlinx.coroutines.delay(currentDelay)
            // For example, 4000 × 2.0 = 8000, and 8000 × 2.0 = 16000, which is capped to 8000;
            // toLong drops any fraction.
            currentDelay = (currentDelay * backoffFactor).toLong().coerceAtMost(maxDelay)
        }

        // last attempt
        return block()
    }

    /**
     * Perform a network request with typed request and response
     */
    private suspend inline fun <reified T> perform(
        url: String,
        method: HttpMethod,
        fields: Map<String, Any?>? = null,
        body: String? = null,
        payload: ByteArray? = null,
        authorized: Boolean = true,
    ): NetworkService.ServiceResponse<T> {
        // Calls that pass authorized = false (verification, session token, patient creation) never
        // send a token, even when one is stored.
        val token = if (authorized) sessionToken else null
        // toHttpUrl throws IllegalArgumentException for a malformed URL, and this happens outside
        // the try, so the exception reaches the caller.
        val httpUrl = if (method == HttpMethod.GET) {
            // GET requests carry their string fields as query parameters
            val builder = url.toHttpUrl().newBuilder()
            // Only String values become query parameters; numbers, maps and nulls in a GET's
            // fields are dropped without notice.
            fields?.forEach { (key, value) ->
                if (value is String) {
                    // addQueryParameter encodes the value, and query parameters already written
                    // into url, as in getQuestions, are kept.
                    builder.addQueryParameter(key, value)
                }
            }
            // The built URL holds both the original query and the added parameters.
            builder.build()
        } else {
            // For non-GET methods the fields travel in the request, not in the URL.
            url.toHttpUrl()
        }

        // A GET gets an empty fields map because its String fields are already in the query; a
        // null fields map becomes empty for other methods.
        val request = HttpRequest(
            method = method,
            url = httpUrl,
            fields = if (method == HttpMethod.GET) mapOf() else fields ?: mapOf(),
            body = body,
            payload = payload,
            sessionToken = token,
            timeoutMillis = timeoutMillis,
        )

        // An IOException while executing the call becomes NoInternet when the device has no active
        // network, else ConnectionFailure; any other exception becomes Failure. withRetry retries
        // all three. The return leaves perform early.
        val (code, response) = try {
            // Only the call itself is inside the try; reading and parsing the body happen below
            // it.
            execute(request)
        } catch (e: IOException) {
            // hasActiveNetwork is what separates the two outcomes; both are retried by withRetry.
            return if (networkService.hasActiveNetwork()) NetworkService.ServiceResponse.ConnectionFailure else NetworkService.ServiceResponse.NoInternet
        } catch (e: Exception) {
            // The exception is turned into an ErrorResponse carrying only the message from
            // errorMessage.
            return NetworkService.ServiceResponse.Failure(NetworkService.ErrorResponse(errorMessage(e)))
        }

        // Read into a String once, then used for both the log and parsing.
        val responseBody = readBody(response)
        // Logs only the body length, not its content.
        AppLog.debug("Server Response body length: ${responseBody.length}")
        // Logs the response headers.
        AppLog.debug("Server Response headers: ${response.headers}")
        // Logs the status code that parseResponse uses next.
        AppLog.debug("Server Response Status code: $code")

        // The type T comes from the calling method's return type, since perform and parseResponse
        // are both inline with a reified T.
        return parseResponse(code, responseBody)
    }

    /**
     * Returns the status code together with the OkHttp Response whose body perform then reads.
     */
    private suspend fun execute(request: HttpRequest): Pair<Int, Response> {
        // The HttpRequest is converted with toOkHttpRequest, using networkService.model, and a new
        // call is made on the shared client.
        val call = networkService.client.newCall(toOkHttpRequest(request, networkService.model))
        // Exceptions thrown here pass up to the try/catch in perform.
        return networkService.execute(call)
    }

    /**
     * Parse typed response based on status code
     */
    private inline fun <reified T> parseResponse(
        statusCode: Int,
        responseBody: String,
    ): NetworkService.ServiceResponse<T> =
        try {
            // The branches are checked in order, so 400, 401, 403, 404, 409, 412 and 440 match
            // before the general 400..499 range.
            when (statusCode) {
                in 200..399 -> {
                    // Codes 300 to 399 are decoded as T too; if the body does not fit T, the catch
                    // below turns the error into UnexpectedFailure.
                    val response = json.decodeFromString<T>(responseBody)
                    // The decoded value is wrapped as the success result for the caller.
                    NetworkService.ServiceResponse.SuccessResponse(response)
                }

                // From here on, each listed 4xx code has its body decoded into ErrorResponse; a
                // body that does not fit becomes UnexpectedFailure, which withRetry retries.
                400 -> {
                    // Decoded with the same shared json instance used for successful bodies.
                    val error = json.decodeFromString<NetworkService.ErrorResponse>(responseBody)
                    // BadRequest carries the decoded ErrorResponse.
                    NetworkService.ServiceResponse.BadRequest(error)
                }

                // 401 body is decoded into the same ErrorResponse type.
                401 -> {
                    // Decoded as in the 400 branch.
                    val error = json.decodeFromString<NetworkService.ErrorResponse>(responseBody)
                    // Unauthorized carries the decoded ErrorResponse.
                    NetworkService.ServiceResponse.Unauthorized(error)
                }

                // 403 body is decoded into the same ErrorResponse type.
                403 -> {
                    // Decoded as in the 400 branch.
                    val error = json.decodeFromString<NetworkService.ErrorResponse>(responseBody)
                    // Forbidden carries the decoded ErrorResponse.
                    NetworkService.ServiceResponse.Forbidden(error)
                }

                // 404 body is decoded into the same ErrorResponse type.
                404 -> {
                    // Decoded as in the 400 branch.
                    val error = json.decodeFromString<NetworkService.ErrorResponse>(responseBody)
                    // NotFound carries the decoded ErrorResponse.
                    NetworkService.ServiceResponse.NotFound(error)
                }

                // 409 body is decoded into the same ErrorResponse type.
                409 -> {
                    // Decoded as in the 400 branch.
                    val error = json.decodeFromString<NetworkService.ErrorResponse>(responseBody)
                    // Conflict carries the decoded ErrorResponse.
                    NetworkService.ServiceResponse.Conflict(error)
                }

                // 412 body is decoded into the same ErrorResponse type.
                412 -> {
                    // Decoded as in the 400 branch.
                    val error = json.decodeFromString<NetworkService.ErrorResponse>(responseBody)
                    // PreconditionFailed carries the decoded ErrorResponse.
                    NetworkService.ServiceResponse.PreconditionFailed(error)
                }

                // 440 is not a standard HTTP code; this branch maps it to Timeout.
                440 -> {
                    // Decoded as in the 400 branch.
                    val error = json.decodeFromString<NetworkService.ErrorResponse>(responseBody)
                    // Timeout carries the decoded ErrorResponse.
                    NetworkService.ServiceResponse.Timeout(error)
                }

                in 400..499 -> {
                    // Other 4xx codes, such as 422 or 429, keep the raw body text without decoding
                    // and are not retried by withRetry.
                    NetworkService.ServiceResponse.ClientError(responseBody)
                }

                // 5xx gives ServerFailure, and any code below 200 gives Empty with no body.
                // withRetry retries both.
                in 500..599 -> NetworkService.ServiceResponse.ServerFailure

                else -> {
                    // Reached for codes below 200 and for 600 and above.
                    NetworkService.ServiceResponse.Empty
                }
            }
        } catch (e: Exception) {
            // Catches decode failures from every branch, so a reply with a wrong body shape never
            // throws to the caller.
            NetworkService.ServiceResponse.UnexpectedFailure(e)
        }

    companion object
}
