/*
 * Copies a stored frame into the exam request's frame record field by field, under the request's
 * own field names.
 */
package unnamed

import io.healthy.urine.core.AddExamRequest
import io.healthy.urine.model.Frame

/**
 * Turns a stored frame into the frame details of the addExam request.
 */
object FrameMapper {
    /**
     * The torch flag becomes the string on or off beside the exposure; success goes straight to
     * belongsToExam.
     */
    fun toExamFrame(frame: Frame, success: Boolean) = with(frame) {
        AddExamRequest.ExamData.Frame(
            scannerFrameId = scannerFrameId,
            fileName = fileName,
            picwidth = width,
            picheight = height,
            fileSize = fileSize,
            picDate = timeStamp,
            sensorData = sensorData,
            shotSettings = AddExamRequest.ExamData.Frame.Settings(if (settings.torch) "on" else "off", settings.exposure),
            belongsToExam = success,
            elapsedTime = elapsedTime,
        )
    }
}
