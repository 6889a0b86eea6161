/*
 * Reacts to the server's answer to creating one exam. A success records the server's exam id
 * against the local exam and completes EXAM_CREATION for the queue. Connection failures, server
 * failures and no network retry the task, and any other response fails the exam. The controller
 * owns the model and the task bookkeeping; this callback only reports to it.
 */
package unnamed;

import io.healthy.urine.core.AddExamResponse;
import io.healthy.urine.core.ExamSyncManager;
import io.healthy.urine.core.NetworkService;
import io.healthy.urine.model.Exam;
import io.healthy.urine.model.reducers.Actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Handles the addExam response for one exam under the EXAM_CREATION task: the exam takes the id
 * the server gave it.
 */
public final class CreateExamCallback extends Lambda implements Function1 {
    public final ExamSyncManager controller;
    public final Exam exam;
    public final ExamSyncManager.SyncQueue queue;

    public CreateExamCallback(ExamSyncManager controller, Exam exam, ExamSyncManager.SyncQueue queue) {
        // Arity 1, since invoke takes the service response.
        super(1);
        this.controller = controller;
        this.exam = exam;
        this.queue = queue;
    }

    @Override
    public Object invoke(Object result) {
        ExamSyncManager.SyncTask task = ExamSyncManager.SyncTask.EXAM_CREATION;
        NetworkService.ServiceResponse serviceResponse = (NetworkService.ServiceResponse) result;
        if (serviceResponse instanceof NetworkService.ServiceResponse.SuccessResponse) {
            AddExamResponse response = (AddExamResponse) ((NetworkService.ServiceResponse.SuccessResponse) serviceResponse).data;
            // Maps the local id to the server's exam id in the saved state before the task is
            // reported finished.
            this.controller.model.dispatchAndSave(new Actions.MarkExamAsCreated(this.exam.getLocalId(), response.getExamId()));
            this.controller.finishTask(this.queue, task, true);
        } else if ((serviceResponse instanceof NetworkService.ServiceResponse.ConnectionFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.ServerFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.NoInternet)) {
            this.controller.retryTask(this.queue, task);
        } else {
            ExamSyncManager.failExam(this.controller, this.queue, task, this.exam, null, serviceResponse, 8);
        }
        // Returns Unit because the Kotlin function type expects a value.
        return Unit.INSTANCE;
    }
}
