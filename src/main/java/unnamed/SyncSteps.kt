/*
 * Wraps three server calls in the suspend () -> response shape that SyncLauncher.launch takes as a
 * step. Each first sleeps through the manager's pending retry delay, if any, then sends exactly
 * one request built from the exam.
 */
package unnamed

import io.healthy.urine.core.ExamSyncManager
import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.core.NetworkService
import io.healthy.urine.core.UploadTraceResponse
import io.healthy.urine.core.ValidateColorBoardQrResponse
import io.healthy.urine.model.Exam
import io.healthy.urine.model.gzippedTraceFile

/**
 * The sync steps after the exam is created. Each waits out the pending retry delay, if any, then
 * makes its one call for the exam the server knows by examId.
 */
class UploadAlgoStep(
    private val manager: ExamSyncManager,
    private val exam: Exam,
) : suspend () -> NetworkService.ServiceResponse<UploadTraceResponse> {
    override suspend fun invoke() = with(manager) {
        ExamSyncManager.retryDelayMillis(this)?.let { backoff.sleep(it) }
        // Needs examId set; a null throws before any request is sent.
        server.uploadTrace(UploadTraceRequest(exam.gzippedTraceFile, exam.examId!!))
    }
}

class ValidateColorBoardStep(
    private val manager: ExamSyncManager,
    private val exam: Exam,
) : suspend () -> NetworkService.ServiceResponse<ValidateColorBoardQrResponse> {
    override suspend fun invoke() = with(manager) {
        ExamSyncManager.retryDelayMillis(this)?.let { backoff.sleep(it) }
        // Needs colorBoardId set; it goes out as the board's QR id.
        server.validateColorBoardQr(ValidateColorBoardQrRequest(exam.colorBoardId!!))
    }
}

class FetchResultsStep(
    private val manager: ExamSyncManager,
    private val exam: Exam,
) : suspend () -> NetworkService.ServiceResponse<GetResultsResponse> {
    override suspend fun invoke() = with(manager) {
        ExamSyncManager.retryDelayMillis(this)?.let { backoff.sleep(it) }
        // Needs examId set, like the trace upload.
        server.getExamResults(ExamResultsRequest(exam.examId!!))
    }
}
