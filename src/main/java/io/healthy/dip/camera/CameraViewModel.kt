/*
 * Drives one scan session held in a MainSession. start records the session in the model and the
 * session info and prepares the algorithm on the runner's executor. onFrame hands at most one
 * frame at a time to RectifyTask, whose callback onRectifyResult reports advice and keeps matching
 * frames. Once CAPTURED_FRAMES frames are kept, analyse saves them and runs the algorithm on the
 * executor, then posts finish to the runner's handler, which stores the result unless reset has
 * set runner.cancelled.
 */
package io.healthy.dip.camera

import android.content.Context
import io.healthy.core.algo.AlgoRunner
import io.healthy.core.algo.AlgoSetup
import io.healthy.core.algo.FrameFeedback
import io.healthy.core.algo.RectifyTask
import io.healthy.core.camera.CameraConfig
import io.healthy.core.camera.Frame
import io.healthy.urine.model.Exam
import io.healthy.urine.model.Model
import io.healthy.urine.model.directoryForExam
import io.healthy.urine.model.imagesSuffix
import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.others.AlgorithmBoundary
import io.healthy.urine.others.AlgorithmOutput
import io.healthy.urine.others.AlgorithmResult
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.AppUtils.isActive
import unnamed.CameraSettings
import unnamed.CurrentOrder
import unnamed.MainSession
import unnamed.OrderStore
import unnamed.SessionInfo
import io.healthy.urine.model.Frame as ExamFrame

/**
 * The scan: starts a scan session, has each camera frame scanned (RectifyTask on the runner's
 * executor) and reports the scanner's advice, keeps CAPTURED_FRAMES frames that show the stick and
 * the colour board, then runs the algorithm on them in the background and hands the local result
 * to the store, while the analysis screen already asks for the kit id.
 */
class CameraViewModel(
    private val context: Context,
    private val model: Model,
    private val preferences: SessionInfo,
    private val orderManager: OrderStore,
    private val runner: AlgoRunner,
) : AlgoRunner.Callback {
    interface Listener {
        /** The scanner's advice for the last frame, null when it showed the stick and the board. */
        fun onFeedback(feedback: FrameFeedback?)
        /** The frames are taken; the algorithm runs on. */
        fun onScanFinished()
    }

    var listener: Listener? = null
    /**
     * A single config shared by every RectifyTask this view model starts.
     */
    private val cameraConfig = CameraConfig()
    /**
     * Non-null between start and reset; onFrame ignores frames while it is null.
     */
    private var session: MainSession? = null
    /**
     * The frame currently in the scanner. It keeps onFrame to one frame in flight and tells
     * onRectifyResult which frame a result belongs to.
     */
    private var scanning: Frame? = null
    private val toneMappingMode get() = if (model.state.scanFlowState.customToneMappingEnabled) "custom" else "default"

    fun start() {
        // Repeated calls, for example on every onResume, keep the running session.
        if (session != null) return
        val localId = AppUtils.generateUuid()
        // Empty when there is no current order.
        val orderId = orderManager.currentOrder?.orderId.orEmpty()
        val previous = model.state.examState.scanSession
        // For example, a previous session for the same order with counter 2 gives 3; a different
        // order or no previous session gives 1.
        val counter = if (previous != null && previous.orderId == orderId) previous.sessionCounter + 1 else 1
        model.dispatchAndSave(Actions.StartScanSession(localId, orderId, counter))
        // The order's test runs from here: a recent test is one that got this far.
        orderManager.updateStatus(CurrentOrder.ExamStatus.TESTING)
        // The session's time runs from the first scan of the stick.
        if (!preferences.isActive()) {
            preferences.setScanStartTime(System.currentTimeMillis())
            preferences.setScanInProgress(true)
        }
        session = MainSession(localId)
        // Cleared so that a session started after a reset gets its result posted again.
        runner.cancelled = false
        // Read on the calling thread, so the background setup uses the mode as it was at start.
        val mode = toneMappingMode
        runner.executor.execute { AlgoSetup.prepare(context.cacheDir.path, context.filesDir.path, mode) }
    }

    /** A preview frame from the camera; it is scanned unless one is being scanned or the scan is done. */
    fun onFrame(data: ByteArray, width: Int, height: Int) {
        val session = session ?: return
        // Frames that come while one is being scanned, or after enough have been kept, are dropped
        // rather than queued.
        if (scanning != null || session.frames.size >= CAPTURED_FRAMES) return
        val frame = Frame().apply { init(data, CameraSettings(width, height, false, null), JSONObject(), true) }
        scanning = frame
        runner.executor.execute(RectifyTask(runner, frame, cameraConfig, this))
    }

    override fun onRectifyResult(result: AlgoSetup.ScanResult) {
        // A result with no pending frame, for example after reset cleared scanning, is ignored.
        val frame = scanning ?: return
        scanning = null
        val session = session ?: return
        if (result.status != STICK_FOUND) {
            // Any status other than STICK_FOUND becomes advice through FrameFeedback.fromCode.
            listener?.onFeedback(FrameFeedback.fromCode(result.status))
        } else {
            listener?.onFeedback(null)
            session.frames.add(frame)
            // Equality is enough because onFrame stops at CAPTURED_FRAMES, so analysis starts
            // exactly once per session.
            if (session.frames.size == CAPTURED_FRAMES) {
                analyse(session)
                // Reported at once; the algorithm goes on in the background.
                listener?.onScanFinished()
            }
        }
    }

    private fun analyse(session: MainSession) {
        val folder = Exam.directoryForExam(session.examId).apply { mkdirs() }
        val suffix = model.imagesSuffix
        runner.executor.execute {
            session.frames.forEachIndexed { index, frame ->
                val path = File(folder, "frame_$index$suffix").path
                frame.setFilePath(path)
                AlgoSetup.saveImage(frame)
                frame.setFilePath(path)
            }
            runner.runAlgo(session, false, ".mp4", folder.path)
            // The result returns through the runner's handler. A reset during the run sets
            // cancelled, so nothing is stored for a dropped session.
            runner.handler.post { if (!runner.cancelled) finish(session) }
        }
    }

    private fun finish(session: MainSession) {
        // A missing output is read as an empty object, so the opt calls give empty strings, 0 and
        // false.
        val output = session.algoOutput ?: JSONObject()
        val success = session.errorCode == 0 && !session.stickFaceDown
        // Only a non-empty QR code is stored as the colour board id.
        output.optString("qrCode").takeIf { it.isNotEmpty() }?.let { model.dispatchAndSave(Actions.AddColorBoardId(it)) }
        val result = AlgorithmResult(
            boundary = boundaryOf(session),
            output = AlgorithmOutput(
                success = success,
                boundaryError = output.optString("boundaryError").ifEmpty { null },
                lastSuccessfulBlock = output.optString("lastSuccessfulBlock").ifEmpty { null },
                validFrames = output.optInt("validFrames"),
                hasQr = output.optBoolean("hasQr"),
            ),
        )
        // Each kept frame becomes an exam frame carrying its capture index.
        val frames = session.frames.mapIndexed { index, frame -> frame.toExamFrame(index) }
        // The local result, its success flag, the frames and the tone mapping mode go to the model
        // in one action.
        model.dispatchAndSave(Actions.AddLocalAlgoResults(result, success, frames, toneMappingMode))
    }

    /** Stops the scan and drops its session. */
    fun reset() {
        runner.cancelled = true
        session = null
        scanning = null
        // Clearing the start time and the in-progress flag lets the next start() begin a fresh
        // time window.
        preferences.setScanStartTime(0L)
        preferences.setScanInProgress(false)
        model.dispatchAndSave(Actions.CleanScanSession())
    }

    /**
     * points is a flat x,y list that chunked(2) turns into pairs, for example [1, 2, 3, 4] becomes
     * (1, 2) and (3, 4).
     */
    private fun Frame.toExamFrame(index: Int) = ExamFrame(
        scannerFrameId = algoId,
        fileName = fileName,
        width = width,
        height = height,
        fileSize = fileSize,
        timeStamp = timestamp,
        sensorData = Json.parseToJsonElement(sensorData.toString()).jsonObject,
        settings = ExamFrame.Settings(cameraSettings.torch, cameraSettings.exposure),
        index = index,
        createdAt = System.currentTimeMillis(),
        elapsedTime = elapsedTime,
        points = points.toList().chunked(2).map { (x, y) -> x to y },
        path = filePath,
    )

    companion object {
        /** The scan status of a frame that shows the stick and the colour board. */
        const val STICK_FOUND = 7
        // The number of matching frames kept before analysis; onFrame and onRectifyResult both
        // stop at this count.
        const val CAPTURED_FRAMES = 3

        /** The boundary AlgoRunner's error code stands for. */
        private fun boundaryOf(session: MainSession) = if (session.stickFaceDown) AlgorithmBoundary.STICK_FACE_DOWN else when (session.errorCode) {
            // A face-down stick overrides any error code. Code 0 means no boundary, and any code
            // outside 8 to 14 becomes UNKNOWN.
            0 -> null
            8 -> AlgorithmBoundary.COLOR_CHECKER
            9 -> AlgorithmBoundary.NORMALIZER_CHECKER
            10 -> AlgorithmBoundary.BRIGHTNESS
            11 -> AlgorithmBoundary.STICK_BNB
            12 -> AlgorithmBoundary.STICK_SHADOWS
            13 -> AlgorithmBoundary.SHARPNESS
            14 -> AlgorithmBoundary.REFLECTION
            else -> AlgorithmBoundary.UNKNOWN
        }
    }
}
