/*
 * Turns the colour board check's result into progress on the SUCCESSFUL_EXAMS queue. A valid board
 * is marked and saved, transient failures retry, and a rejected board or any other result fails
 * the exam.
 */
package unnamed;

import io.healthy.urine.core.ExamSyncManager;
import io.healthy.urine.core.NetworkService;
import io.healthy.urine.core.ValidateColorBoardQrResponse;
import io.healthy.urine.model.Exam;
import io.healthy.urine.model.ExamState;
import io.healthy.urine.model.reducers.Actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Handles the colour board check for one exam in the SUCCESSFUL_EXAMS queue under the
 * VALIDATE_COLOR_BOARD task. A board the server does not accept fails the exam as a used kit.
 */
public final class ValidateColorBoardCallback extends Lambda implements Function1 {
    public final ExamSyncManager controller;
    public final Exam exam;

    public ValidateColorBoardCallback(ExamSyncManager controller, Exam exam) {
        super(1);
        this.controller = controller;
        this.exam = exam;
    }

    @Override
    public Object invoke(Object p1) {
        ExamSyncManager.SyncTask task = ExamSyncManager.SyncTask.VALIDATE_COLOR_BOARD;
        ExamSyncManager.SyncQueue queue = ExamSyncManager.SyncQueue.SUCCESSFUL_EXAMS;
        NetworkService.ServiceResponse serviceResponse = (NetworkService.ServiceResponse) p1;
        if (serviceResponse instanceof NetworkService.ServiceResponse.SuccessResponse) {
            // On success the data is read as a ValidateColorBoardQrResponse, and only its valid
            // flag decides the outcome.
            ValidateColorBoardQrResponse response = (ValidateColorBoardQrResponse) ((NetworkService.ServiceResponse.SuccessResponse) serviceResponse).data;
            if (response.getValid()) {
                // Dispatched and saved before finishTask, so the stored exam carries the mark when
                // the task ends.
                this.controller.model.dispatchAndSave(new Actions.MarkColorBoardAsValidated(this.exam.getLocalId()));
                this.controller.finishTask(queue, task, true);
            } else {
                // A rejection fails the exam with the USED_KIT error and no response.
                ExamSyncManager.failExam(this.controller, queue, task, this.exam, ExamState.ScanSession.Error.USED_KIT, null, 16);
            }
        } else if ((serviceResponse instanceof NetworkService.ServiceResponse.ConnectionFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.ServerFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.NoInternet)) {
            this.controller.retryTask(queue, task);
        } else {
            // Timeout, Failure and any other response fail the exam with the response but no
            // ExamState error.
            ExamSyncManager.failExam(this.controller, queue, task, this.exam, null, serviceResponse, 8);
        }
        return Unit.INSTANCE;
    }
}
