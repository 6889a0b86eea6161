package unnamed

import io.healthy.urine.core.AddExamRequest
import io.healthy.urine.core.SyncManager
import io.healthy.urine.model.Exam

suspend fun SyncManager.addExam(exam: Exam, isHighRes: Boolean): Result<Unit> {
    // Any pending delay is awaited first, so nothing is logged, built or sent until it has passed.
    pendingDelay?.let { scheduler.await(it) }

    Logger.log(MessageEvent(message = "Adding exam LOCALID", params = mapOf("LOCALID" to exam.localId)))

    // The device UUID is what goes out as the request's localId; exam.localId only appears in the
    // log line above.
    val deviceId = model.state.clientState.deviceUuid
    val shortAppVersion = appUtils.shortAppVersion()

    // Frames are keyed by file name. With plus, a failed frame replaces a successful one that has
    // the same name, and within each list the last frame per name wins.
    val frames = exam.frames.associate {
        it.fileName to FrameMapper.toExamFrame(frame = it, success = true)
    }.plus(
        exam.failedFrames.associate {
            it.fileName to FrameMapper.toExamFrame(frame = it, success = false)
        }
    )

    val request = AddExamRequest(
        examData = AddExamRequest.ExamData(
            product = AppUtils.getAppMetadata().product,
            manufacturer = AppUtils.getAppMetadata().manufacturer,
            model = AppUtils.getAppMetadata().model,
            platform = "android",
            version = AppUtils.getAppMetadata().osVersion,
            localId = deviceId,
            variant = AppUtils.getAppMetadata().variant,
            appVersion = shortAppVersion,
            orderId = exam.orderId,
            sessionCounter = exam.sessionCounter,
            frames = frames,
            dateTaken = exam.createdAt,
            colorGradingMode = exam.toneMappingMode,
            colorBoard = exam.colorBoardId,
            kit = exam.kitId
        ),
        algoData = AddExamRequest.AlgoData(
            global = exam.colorBoard,
            stick = exam.stickType,
            software = exam.clientAlgo,
            clientAlgoOutput = exam.algorithmResult.clientAlgoResult.run {
                // Only isHighRes comes from the caller; the other fields come from the client
                // algorithm result, with hasQr sent as decodedQr.
                AddExamRequest.AlgoData.ClientAlgoOutput(
                    success = success,
                    isHighRes = isHighRes,
                    boundaryError = boundaryError,
                    lastSuccessfulBlock = lastSuccessfulBlock,
                    validFrames = validFrames,
                    decodedQr = hasQr
                )
            }
        )
    )

    // The server's Result is returned unchanged; no retry happens here.
    return server.addExam(request = request)
}
