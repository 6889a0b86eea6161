package unnamed

import io.healthy.urine.core.ExamSyncManager
import io.healthy.urine.model.ExamImage

// Waits out the pending retry delay, if any, before sending the image to the server.
    internal suspend fun ExamSyncManager.uploadImage(image: ExamImage): Result<ExamImageResponse> {
        // Null means no pending retry, so the upload starts at once.
        val delay = retryDelay()
        if (delay != null) {
            backoff.sleep(delay.toLong())
        }

        // The message keeps LOCALID literally; the id travels in the map under that key.
        Logger.log(LogEvent("Uploading image for exam LOCALID", mapOf("LOCALID" to image.localId)))
        return server.uploadImage(UploadRequest(image))
    }
