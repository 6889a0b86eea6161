/*
 * Turns the trace upload's result into sync progress for the queue it was given. Success marks and
 * saves the exam, transient failures retry, and anything else fails the exam.
 */
package unnamed;

import io.healthy.urine.core.ExamSyncManager;
import io.healthy.urine.core.NetworkService;
import io.healthy.urine.model.Exam;
import io.healthy.urine.model.reducers.Actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Handles the uploadTrace response for one exam under the UPLOAD_TRACE task.
 */
public final class UploadAlgoCallback extends Lambda implements Function1 {
    public final ExamSyncManager controller;
    public final Exam exam;
    public final ExamSyncManager.SyncQueue queue;

    public UploadAlgoCallback(ExamSyncManager controller, Exam exam, ExamSyncManager.SyncQueue queue) {
        super(1);
        this.controller = controller;
        this.exam = exam;
        this.queue = queue;
    }

    @Override
    public Object invoke(Object p1) {
        ExamSyncManager.SyncTask task = ExamSyncManager.SyncTask.UPLOAD_TRACE;
        NetworkService.ServiceResponse serviceResponse = (NetworkService.ServiceResponse) p1;
        if (serviceResponse instanceof NetworkService.ServiceResponse.SuccessResponse) {
            // The mark is dispatched and saved before finishTask runs, so the stored exam already
            // carries it when the task ends.
            this.controller.model.dispatchAndSave(new Actions.MarkExamAsAlgoUploaded(this.exam.getLocalId()));
            this.controller.finishTask(this.queue, task, true);
        } else if ((serviceResponse instanceof NetworkService.ServiceResponse.ConnectionFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.ServerFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.NoInternet)) {
            this.controller.retryTask(this.queue, task);
        } else {
            // No ExamState error is passed here, only the response.
            ExamSyncManager.failExam(this.controller, this.queue, task, this.exam, null, serviceResponse, 8);
        }
        return Unit.INSTANCE;
    }
}
