/*
 * Reacts to the server's answer to a results fetch for one finished exam. The outcome decides
 * whether the exam fails, gets its results, or has the fetch retried. The controller holds the
 * model and the task bookkeeping, and this callback reports every outcome to it.
 */
package unnamed;

import io.healthy.urine.core.ExamSyncManager;
import io.healthy.urine.core.GetResultsResponse;
import io.healthy.urine.core.NetworkService;
import io.healthy.urine.model.Exam;
import io.healthy.urine.model.ExamState;
import io.healthy.urine.model.reducers.Actions;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Handles the results response for one exam in the SUCCESSFUL_EXAMS queue under the RESULTS task.
 */
public final class FetchResultsCallback extends Lambda implements Function1 {
    public final ExamSyncManager controller;
    public final Exam exam;

    public FetchResultsCallback(ExamSyncManager controller, Exam exam) {
        // Arity 1, since invoke receives the service response.
        super(1);
        this.controller = controller;
        this.exam = exam;
    }

    @Override
    public Object invoke(Object p1) {
        // Task and queue are fixed, so every branch reports on RESULTS in SUCCESSFUL_EXAMS.
        ExamSyncManager.SyncTask resultTask = ExamSyncManager.SyncTask.RESULTS;
        ExamSyncManager.SyncQueue queue = ExamSyncManager.SyncQueue.SUCCESSFUL_EXAMS;
        NetworkService.ServiceResponse serviceResponse = (NetworkService.ServiceResponse) p1;
        if (serviceResponse instanceof NetworkService.ServiceResponse.SuccessResponse) {
            // The data is cast to GetResultsResponse; any other type throws ClassCastException.
            GetResultsResponse response = (GetResultsResponse) ((NetworkService.ServiceResponse.SuccessResponse) serviceResponse).data;
            Map<String, GetResultsResponse.Result> results = response.getResults();
            // The error text chooses the exam's error: "flow_mismatch" gives
            // RESULTS_FLOW_MISMATCH, "dryStick" gives RESULTS_DRY_STICK, and any other text gives
            // RESULTS_FAILED.
            String error = response.getError();
            // A reported error wins, even when results are also present.
            if (error != null) {
                // The server reported why no results could be produced.
                ExamSyncManager.failExam(this.controller, queue, resultTask, this.exam,
                        Intrinsics.areEqual(error, "flow_mismatch") ? ExamState.ScanSession.Error.RESULTS_FLOW_MISMATCH
                        : Intrinsics.areEqual(error, "dryStick") ? ExamState.ScanSession.Error.RESULTS_DRY_STICK
                        : ExamState.ScanSession.Error.RESULTS_FAILED, null, 16);
            } else if (results != null) {
                // The status passed depends on the PCP flow flag. This runs before the results are
                // stored.
                this.controller.cancelOrderFor(this.controller.model.getState().getScanFlowState().getWithPcpFlow() ? CurrentOrder.ExamStatus.CLIENT_PENDING_PCP : CurrentOrder.ExamStatus.HAS_RESULTS);
                // The whole response is passed, not only the results map, and the exam is found by
                // its local id.
                this.controller.model.dispatchAndSave(new Actions.AddResultsToExam(this.exam.getLocalId(), (GetResultsResponse) ((NetworkService.ServiceResponse.SuccessResponse) serviceResponse).data));
                // The task is marked finished only after the results are dispatched and saved.
                this.controller.finishTask(queue, resultTask, true);
            } else {
                // A success carrying neither an error nor results is retried, not failed.
                this.controller.retryTask(queue, resultTask);
            }
        } else if ((serviceResponse instanceof NetworkService.ServiceResponse.ConnectionFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.ServerFailure) || (serviceResponse instanceof NetworkService.ServiceResponse.NoInternet)) {
            // Connection and server failures, and no network at all, are retried. Any other response
            // type fails the exam with the response attached.
            this.controller.retryTask(queue, resultTask);
        } else {
            ExamSyncManager.failExam(this.controller, queue, resultTask, this.exam, null, serviceResponse, 8);
        }
        // Returns Unit for the Kotlin function type.
        return Unit.INSTANCE;
    }
}
