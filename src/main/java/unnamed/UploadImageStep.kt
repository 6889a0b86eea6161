/*
 * Packages the image upload in the suspend () -> response shape the other sync steps use. The step
 * only delegates. The extension below waits out any pending retry delay, logs the image's local id
 * and returns the server's uploadImage response unchanged.
 */
package unnamed

import io.healthy.urine.core.ExamSyncManager
import io.healthy.urine.core.NetworkService
import io.healthy.urine.core.UploadImageResponse
import io.healthy.urine.model.ExamImage

/**
 * The sync step that uploads one exam image: running it runs uploadImage.
 */
class UploadImageStep(
    private val manager: ExamSyncManager,
    private val image: ExamImage,
) : suspend () -> NetworkService.ServiceResponse<UploadImageResponse> {
    override suspend fun invoke() = manager.uploadImage(image)
}

// Waits out the pending retry delay, if any, before sending the image to the server.
    internal suspend fun ExamSyncManager.uploadImage(image: ExamImage): NetworkService.ServiceResponse<UploadImageResponse> {
        // Null means no pending retry, so the upload starts at once.
        val delay = ExamSyncManager.retryDelayMillis(this)
        if (delay != null) {
            backoff.sleep(delay.toLong())
        }

        // The message keeps LOCALID literally; the id travels in the map under that key.
        Logger.log(LogEvent("Uploading image for exam LOCALID", mapOf("LOCALID" to image.localId)))
        return server.uploadImage(UploadRequest(image))
    }
