/*
 * Uploads locally stored exams and exam images to a server one item at a time, and reacts to store
 * updates. syncQueue picks the highest-priority non-empty queue and marks it busy. For the first
 * item in that queue it launches the step that matches the exam's state, paired with a callback,
 * and both are built with this manager. retryTask, finishTask, finishExam and failExam each end in
 * another syncQueue call, so work continues from the queue just handled. The queueBusy flags and
 * retryCount are state shared across these calls.
 */
package io.healthy.urine.core;

import io.healthy.urine.model.Exam;
import io.healthy.urine.model.ExamImage;
import io.healthy.urine.model.ExamState;
import io.healthy.urine.model.Model;
import io.healthy.urine.model.ModelKt;
import io.healthy.urine.model.Store;
import io.healthy.urine.model.reducers.Actions;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import unnamed.AddExamStep;
import unnamed.AppInfoProvider;
import unnamed.AppLog;
import unnamed.CreateExamCallback;
import unnamed.CurrentOrder;
import unnamed.DelayProvider;
import unnamed.DispatchersProvider;
import unnamed.ExamFailedEvent;
import unnamed.FetchResultsStep;
import unnamed.LogEvent;
import unnamed.Logger;
import unnamed.OrderStore;
import unnamed.FetchResultsCallback;
import unnamed.Server;
import unnamed.SyncLauncher;
import unnamed.UploadAlgoCallback;
import unnamed.UploadAlgoStep;
import unnamed.UploadImageCallback;
import unnamed.UploadImageStep;
import unnamed.ValidateColorBoardCallback;
import unnamed.ValidateColorBoardStep;

/**
 * Registered as a store subscriber in the constructor, but storeDidUpdate starts a sync pass only
 * once isReady is true.
 */
public final class ExamSyncManager implements Store.Subscriber {

   public static final Companion Companion = new Companion(null);

   public final Model model;
   public final Server server;
   public final OrderStore orderManager;
   public final DispatchersProvider dispatchers;
   public final AppInfoProvider appUtils;
   public final DelayProvider backoff;
   /**
    * A single Job created with no parent and passed to every SyncLauncher.launch call.
    */
   public Job syncJob = JobKt.Job(null);
   /**
    * Per-queue busy flags. NONE has no entry, so get returns null for it, which never equals true,
    * so NONE is never treated as busy.
    */
   public final Map<SyncQueue, Boolean> queueBusy = MapsKt.mutableMapOf(
         new Pair(SyncQueue.SUCCESSFUL_EXAMS, false),
         new Pair(SyncQueue.STERILE_EXAMS, false),
         new Pair(SyncQueue.IMAGES, false)
   );

   public boolean isReady;
   /**
    * Counts consecutive retries of the current task. retryTask increments it, finishTask resets it
    * to 0, and retryDelayMillis reads it.
    */
   public int retryCount;

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
      }
   }

   public ExamSyncManager(Model model, Server server, OrderStore orderManager, DispatchersProvider dispatchersProvider, AppInfoProvider appUtils, DelayProvider backoff) {
      this.model = model;
      this.server = server;
      this.orderManager = orderManager;
      this.dispatchers = dispatchersProvider;
      this.appUtils = appUtils;
      this.backoff = backoff;
      // storeDidUpdate ignores notifications while isReady is still false, which is its default.
      this.model.subscribe(this);
   }

   // Exponential backoff: 1s, 2s, 4s, then capped at 8s; null when there is no retry pending.
   public static Long retryDelayMillis(ExamSyncManager manager) {
      int attempt = manager.retryCount;
      if (attempt == 0) {
         return null;
      } else {
         // Shifts the count so the first retry (retryCount 1) uses exponent 0. For example,
         // retryCount 3 gives attempt 2 and 4000 ms, while retryCount 6 gives attempt 5, clamped
         // to 3, so 8000 ms.
         --attempt;
         int exponent;
         if (attempt > 3) {
            exponent = 3;
         } else {
            exponent = attempt;
         }

         return (long) Math.pow(2.0, exponent) * 1000L;
      }
   }

   // Bit 8 of the mask defaults the error to FATAL_SERVER_ERROR, bit 16 defaults the response to null.
   public static void failExam(ExamSyncManager manager, SyncQueue queue, SyncTask task, Exam exam, ExamState.ScanSession.Error error, NetworkService.ServiceResponse response, int mask) {
      // Mask bits are applied before the switch, so a caller passing a null error must set bit 8.
      // The sterile-exam fallback passes 24 (8 + 16), which replaces both its null error and its
      // null response.
      if ((mask & 8) != 0) {
         error = ExamState.ScanSession.Error.FATAL_SERVER_ERROR;
      }

      if ((mask & 16) != 0) {
         response = null;
      }

      // Only these four errors map to an order status. Any other error, including
      // FATAL_SERVER_ERROR, leaves status null, so the order is not touched.
      CurrentOrder.ExamStatus status = null;
      switch (error) {
         case USED_KIT -> status = CurrentOrder.ExamStatus.USED_KIT;
         case RESULTS_DRY_STICK -> status = CurrentOrder.ExamStatus.DRY_STICK;
         case RESULTS_FLOW_MISMATCH -> status = CurrentOrder.ExamStatus.FLOW_MISMATCH;
         case RESULTS_FAILED -> status = CurrentOrder.ExamStatus.ALGO_ERROR;
      }

      if (status != null) {
         manager.cancelOrderFor(status);
      }

      if (response != null) {
         // The event carries the response's runtime class simple name, the task label and both
         // exam ids, and is skipped when no response is given.
         Logger.error(new ExamFailedEvent(Reflection.getOrCreateKotlinClass(response.getClass()).getSimpleName(), task.label,  exam.getLocalId(), exam.getExamId() ));
      }

      // The exam is dropped rather than retried: its scan session is marked failed and it is
      // removed by local id in one dispatchAndSave call.
      manager.model.dispatchAndSave(
            new Actions.MarkScanSessionAsFailed( exam.getLocalId(), error),
            new Actions.RemoveExam( exam.getLocalId())
      );

      // Reported as a non-success, which still resets retryCount and moves on to the next work.
      manager.finishTask(queue, task, false);
   }

   public void retryTask(SyncQueue queue, SyncTask task) {
      Logger.warning(new LogEvent("Failed to TASK on QUEUE. Retrying.", MapsKt.mapOf(
            new Pair( "TASK", task.label),
            new Pair( "QUEUE",  queue)
      )));

      // retryCount grows before syncQueue runs again. If the same queue is still chosen, the busy
      // checks are skipped and the same first item is retried from its current state.
      ++this.retryCount;
      this.syncQueue(queue);
   }

   public void finishTask(SyncQueue queue, SyncTask task, boolean success) {
      if (success) {
         Logger.info(new LogEvent("Succeeded to TASK on QUEUE. Moving on.", MapsKt.mapOf(
               new Pair( "TASK", task.label),
               new Pair( "QUEUE",  queue)
         )));
      } else {
         Logger.error(new LogEvent("Fatally failed to TASK on QUEUE. Abandoning it.", MapsKt.mapOf(
               new Pair( "TASK",  task),
               new Pair( "QUEUE",  queue)
         )));
      }

      // Success and failure both reset retryCount to 0 and pass the finished queue to syncQueue.
      // That call either clears the queue's busy flag, when other work now wins, or continues with
      // the same queue.
      this.retryCount = 0;
      this.syncQueue(queue);
   }

   public void finishExam(SyncQueue queue, Exam exam, boolean shouldFinishScanSession) {
      Logger.info(new LogEvent("Exam LOCALID finished on QUEUE", MapsKt.mapOf(
            new Pair( "LOCALID",  exam.getLocalId()),
            new Pair( "QUEUE",  queue)
      )));

      // Only successful-exam uploads pass true. Even then, the session is completed and the
      // success counter advanced only when ModelKt.isScanSessionExam accepts the exam's local id.
      if (shouldFinishScanSession && ModelKt.isScanSessionExam( this.model, exam.getLocalId())) {
         this.model.dispatchAndSave(
               new Actions.MarkScanSessionAsCompleted( exam.getLocalId()),
               new Actions.AdvanceSuccessCounter()
         );
      }

      this.model.dispatchAndSave(
            new Actions.RemoveExam( exam.getLocalId())
      );

      // Always reported as an EXAM_UPLOAD success, whichever step brought the exam to this point.
      this.finishTask(queue, SyncTask.EXAM_UPLOAD, true);
   }

   public List<ExamImage> getPendingImages() {
      return this.model.getState().getExamState().getImages();
   }

   public List<Exam> getSterileExams() {
      return this.model.getState().getExamState().getSterileExams();
   }

   public List<Exam> getSuccessfulExams() {
      return this.model.getState().getExamState().getSuccessfulExams();
   }

   public void syncQueue(SyncQueue fromQueue) {
      Logger.info(new LogEvent("Checking if sync is needed"));
      SyncQueue nextQueue;
      // Priority: any successful exam wins, then sterile exams, then images. NONE is chosen only
      // when all three lists are empty.
      if (this.getSuccessfulExams().isEmpty()) {
         if (this.getSterileExams().isEmpty()) {
            if (this.getPendingImages().isEmpty()) {
               nextQueue = SyncQueue.NONE;
            } else {
               nextQueue = SyncQueue.IMAGES;
            }
         } else {
            nextQueue = SyncQueue.STERILE_EXAMS;
         }
      } else {
         nextQueue = SyncQueue.SUCCESSFUL_EXAMS;
      }

      Boolean nextQueueStatus = this.queueBusy.get(nextQueue);

      // fromQueue is null only for store-update triggers. A busy chosen queue is already being
      // worked on, so this pass returns instead of launching a second task.
      if (fromQueue == null && Intrinsics.areEqual(nextQueueStatus, true)) {
         Logger.info(new LogEvent ("Store updated but NEXTQUEUE already busy. No need to sync.", MapsKt.mapOf(new Pair( "NEXTQUEUE",  nextQueue))));
         return;
      }

      // When fromQueue equals nextQueue the busy checks are skipped, so the caller's own queue
      // keeps its true flag and carries on.
      if (fromQueue != null && fromQueue != nextQueue) {
         this.queueBusy.put(fromQueue, false);
         // Enum order is ascending priority. SUCCESSFUL_EXAMS (3) against IMAGES (1) is positive,
         // meaning the finished queue ran out; IMAGES against STERILE_EXAMS is negative, meaning
         // higher-priority work arrived.
         if (fromQueue.compareTo(nextQueue) > 0) {
            Logger.info(new LogEvent("FROMQUEUE is empty. Checking next queue", MapsKt.mapOf(new Pair("FROMQUEUE", fromQueue))));
         } else {
            Logger.info(new LogEvent("NEXTQUEUE has a higher priority than FROMQUEUE.", MapsKt.mapOf(new Pair( "NEXTQUEUE", nextQueue), new Pair( "FROMQUEUE",  fromQueue))));
         }

         // Read again because nextQueue may already be running from an earlier store-update pass.
         nextQueueStatus = this.queueBusy.get(nextQueue);
         if (Intrinsics.areEqual(nextQueueStatus, true)) {
            Logger.info(new LogEvent("NEXTQUEUE already busy. No need to sync.", MapsKt.mapOf(new Pair( "NEXTQUEUE",  nextQueue))));
            return;
         }
      }

      switch (nextQueue) {
         case NONE -> AppLog.debug("Nothing to sync");
         case SUCCESSFUL_EXAMS -> {
            AppLog.debug("Syncing successful exam");
            this.queueBusy.put(SyncQueue.SUCCESSFUL_EXAMS, true);

            // The list was non-empty when this queue was chosen, so first() has an element. The
            // exam's state then selects the next pipeline step.
            Exam exam = CollectionsKt.first(getSuccessfulExams());
            switch (exam.getState()) {
               case INITIAL -> {
                  // The boolean given to AddExamStep is true here and false in the sterile-exam
                  // branch.
                  SyncLauncher.launch(this.dispatchers, this.syncJob,
                        new AddExamStep(this, exam, true),
                        new CreateExamCallback(this, exam, SyncQueue.SUCCESSFUL_EXAMS)
                  );
               }
               case CREATED -> {
                  SyncLauncher.launch(this.dispatchers, this.syncJob,
                        new UploadAlgoStep(this, exam),
                        new UploadAlgoCallback(this, exam, SyncQueue.SUCCESSFUL_EXAMS)
                  );
               }
               case ALGO_UPLOADED -> {
                  SyncLauncher.launch(this.dispatchers, this.syncJob,
                        new ValidateColorBoardStep(this, exam),
                        new ValidateColorBoardCallback(this, exam)
                  );
               }
               case COLOR_BOARD_VALIDATED -> {
                  SyncLauncher.launch(this.dispatchers, this.syncJob,
                        new FetchResultsStep(this, exam),
                        new FetchResultsCallback(this, exam)
                  );
               }
               // Exams that already hold results need no network call, so they finish at once and
               // complete the scan session.
               case HAS_RESULTS, ORDER_STATUS_RECEIVED -> {
                  this.finishExam(SyncQueue.SUCCESSFUL_EXAMS, exam, true);
               }
            }
         }
         case STERILE_EXAMS -> {
            AppLog.debug("Syncing sterile exam");
            this.queueBusy.put(SyncQueue.STERILE_EXAMS, true);

            Exam exam = CollectionsKt.first(getSterileExams());
            switch (exam.getState()) {
               case INITIAL -> {
                  SyncLauncher.launch(this.dispatchers, this.syncJob,
                        new AddExamStep(this, exam, false),
                        new CreateExamCallback(this, exam, SyncQueue.STERILE_EXAMS)
                  );
               }
               case CREATED -> {
                  SyncLauncher.launch(this.dispatchers, this.syncJob,
                        new UploadAlgoStep(this, exam),
                        new UploadAlgoCallback(this, exam, SyncQueue.STERILE_EXAMS)
                  );
               }
               // Sterile exams stop after the algo upload, with no color-board validation or
               // results fetch, and their scan session is not completed.
               case ALGO_UPLOADED -> {
                  this.finishExam(SyncQueue.STERILE_EXAMS, exam, false);
               }
               default -> {
                  Exam.State state = exam.getState();
                  Logger.error(new LogEvent("Unexpected exam state STATE in sterile exam", MapsKt.mapOf(
                        new Pair( "STATE",  state)
                  )));

                  // Any other state is abandoned through failExam with mask 24. That yields
                  // FATAL_SERVER_ERROR and no response, so no order status changes and no
                  // ExamFailedEvent is logged.
                  failExam(this, SyncQueue.STERILE_EXAMS, SyncTask.EXAM_STATE_PROCESSING, exam, null, null, 24);
               }
            }
         }
         case IMAGES -> {
            AppLog.debug("Syncing exam image");
            this.queueBusy.put(SyncQueue.IMAGES, true);

            // Images are handled one per pass, always the first pending one.
            ExamImage image = CollectionsKt.first(getPendingImages());

            SyncLauncher.launch(this.dispatchers, this.syncJob,
                  new UploadImageStep(this, image),
                  new UploadImageCallback(this, image)
            );

         }
      }
   }


   public void cancelOrderFor(CurrentOrder.ExamStatus status) {
      // The status changes only when the current order's id matches the scan session's order id.
      // Intrinsics.areEqual treats two nulls as equal, so a null order id with no scan session
      // also matches.
      if (this.orderManager.getCurrentOrder() != null) {
         var scanSession = this.model.getState().getExamState().getScanSession();
         String orderId = scanSession == null ? null : scanSession.getOrderId();
         CurrentOrder order = this.orderManager.getCurrentOrder();

         if (Intrinsics.areEqual(orderId, order == null ? null : order.orderId)) {
            this.orderManager.updateStatus(status);
         }
      }
   }

   @Override
   public void storeDidUpdate() {
      // Passing null makes syncQueue treat this as a fresh trigger that respects the busy flags.
      if (this.isReady) {
         this.syncQueue(null);
      }
   }

   /**
    * Labels are used in log messages and in ExamFailedEvent.
    */
   public enum SyncTask {
      EXAM_STATE_PROCESSING("Sync According to State"),
      EXAM_UPLOAD("Upload All Exam Data"),
      EXAM_CREATION("Create Exam"),
      UPLOAD_TRACE("Upload Trace"),
      VALIDATE_COLOR_BOARD("Validate Color Board"),
      RESULTS("Fetch Results"),
      RESULTS_TRANSMITTED("Fetch Results Transmission Status"),
      IMAGE_UPLOAD("Upload Image");

      public final String label;

      SyncTask(String label) {
         this.label = label;
      }
   }

   // Declared in ascending priority; queues are compared by their order here.
   public enum SyncQueue {
      /**
       * NONE has the lowest ordinal, so every real queue compares above it.
       */
      NONE,
      IMAGES,
      STERILE_EXAMS,
      SUCCESSFUL_EXAMS
   }
}
