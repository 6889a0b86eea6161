/*
 * Builds and sends the add-exam request for one exam. AddExamStep is a suspending function object,
 * so a caller can hold the step and run it later. Invoking it calls the addExam extension, which
 * waits out any retry delay, gathers device and app details, maps the frames and the algorithm
 * result into an AddExamRequest, and returns the server's reply.
 */
package unnamed

import io.healthy.urine.core.AddExamRequest
import io.healthy.urine.core.AddExamResponse
import io.healthy.urine.core.ExamSyncManager
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.Exam

/**
 * The sync step that creates the exam on the server: running it runs addExam.
 */
class AddExamStep(
    private val manager: ExamSyncManager,
    private val exam: Exam,
    private val isHighRes: Boolean,
) : suspend () -> NetworkService.ServiceResponse<AddExamResponse> {
    /**
     * Each invoke builds a fresh request from the stored exam, so running the step twice sends the
     * request twice.
     */
    override suspend fun invoke() = manager.addExam(exam, isHighRes)
}

suspend fun ExamSyncManager.addExam(exam: Exam, isHighRes: Boolean): NetworkService.ServiceResponse<AddExamResponse> {
    // Any pending delay is awaited first, so nothing is logged, built or sent until it has passed.
    ExamSyncManager.retryDelayMillis(this)?.let { backoff.sleep(it) }

    // This is logged before the request is built, so the line is still written if building the
    // request throws.
    Logger.log(LogEvent(message = "Adding exam LOCALID", params = mapOf("LOCALID" to exam.localId)))

    // The device UUID is what goes out as the request's deviceId; exam.localId only appears in the
    // log line above.
    val deviceId = model.state.clientState.deviceUuid
    val shortAppVersion = appUtils.getShortAppVersion()

    // Frames are keyed by file name. With plus, a failed frame replaces a successful one that has
    // the same name, and within each list the last frame per name wins.
    val frames = exam.frames.associate {
        it.fileName to FrameMapper.toExamFrame(frame = it, success = true)
    }.plus(
        exam.failedFrames.associate {
            // The merged map has one entry per distinct file name, so its size can be smaller than
            // the two lists combined.
            it.fileName to FrameMapper.toExamFrame(frame = it, success = false)
        }
    )

    // Most device fields come from AppUtils.appMetadata, and the OS type is always the literal
    // android. The order, session, timing, color board and kit fields are passed through from the
    // exam.
    val request = AddExamRequest(
        examData = AddExamRequest.ExamData(
            product = AppUtils.appMetadata.product,
            deviceManufacturer = AppUtils.appMetadata.manufacturer,
            deviceModel = AppUtils.appMetadata.model,
            deviceOsType = "android",
            deviceOsVersion = AppUtils.appMetadata.osVersion,
            deviceId = deviceId,
            appVariant = AppUtils.appMetadata.variant,
            appVersion = shortAppVersion,
            orderId = exam.orderId,
            orderSession = exam.sessionCounter,
            imageDetails = frames,
            clientCreatedAt = exam.createdAt,
            toneMappingMode = exam.toneMappingMode,
            colorBoardId = exam.colorBoardId,
            kitId = exam.kitId
        ),
        algoData = AddExamRequest.AlgoData(
            colorBoard = exam.colorBoard,
            stickType = exam.stickType,
            clientAlgo = exam.clientAlgo,
            clientAlgoOutput = exam.algorithmResult.output.run {
                // Only isHighRes comes from the caller, sent as runOnServer; the other fields come
                // from the client algorithm result.
                AddExamRequest.AlgoData.ClientAlgoOutput(
                    success = success,
                    runOnServer = isHighRes,
                    boundaryError = boundaryError,
                    lastSuccessfulBlock = lastSuccessfulBlock,
                    validFrames = validFrames,
                    hasQr = hasQr
                )
            }
        )
    )

    // The server's response is returned unchanged; no retry happens here.
    return server.addExam(addExamRequest = request)
}
