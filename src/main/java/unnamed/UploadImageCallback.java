/*
 * Turns an image upload's result into progress on the IMAGES queue. Transient failures retry the
 * task, and every other result removes the image from the stored model and finishes the task.
 */
package unnamed;

import io.healthy.urine.core.ExamSyncManager;
import io.healthy.urine.core.NetworkService;
import io.healthy.urine.model.ExamImage;
import io.healthy.urine.model.reducers.Actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Handles the uploadImage response for one image in the IMAGES queue under the IMAGE_UPLOAD task.
 * An image that cannot be uploaded is dropped, as a failed exam is, so the queue moves on.
 */
public final class UploadImageCallback extends Lambda implements Function1 {
    public final ExamSyncManager controller;
    public final ExamImage image;

    public UploadImageCallback(ExamSyncManager controller, ExamImage image) {
        super(1);
        this.controller = controller;
        this.image = image;
    }

    @Override
    public Object invoke(Object p1) {
        ExamSyncManager.SyncTask task = ExamSyncManager.SyncTask.IMAGE_UPLOAD;
        ExamSyncManager.SyncQueue queue = ExamSyncManager.SyncQueue.IMAGES;
        NetworkService.ServiceResponse serviceResponse = (NetworkService.ServiceResponse) p1;
        if ((serviceResponse instanceof NetworkService.ServiceResponse.ConnectionFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.ServerFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.NoInternet)) {
            // The image stays in place for the retry.
            this.controller.retryTask(queue, task);
        } else {
            // Runs for timeouts and failures as well as for success, so the image is dropped
            // either way: a Timeout removes it and finishes the task with false.
            this.controller.model.dispatchAndSave(new Actions.RemoveExamImage(this.image.getPath()));
            // The success flag is true only for SuccessResponse.
            this.controller.finishTask(queue, task, serviceResponse instanceof NetworkService.ServiceResponse.SuccessResponse);
        }
        return Unit.INSTANCE;
    }
}
