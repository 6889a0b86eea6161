/*
 * Reduces exam actions into a new ExamState that holds the running scan session, the successful
 * and sterile exam lists and the queued exam images. examReducer starts from a copy of the
 * incoming state, or a default one, and either mutates that copy through apply or returns a
 * replacement state. A scan session is started and then gains a color board id, a kit id and
 * algorithm results. buildExamFromScanSession turns the session into an Exam and places it in one
 * list or the other. Later actions find exams by localId and move them through their states via
 * cloneAndUpdate, which builds a new list.
 */
package io.healthy.urine.model.reducers

import io.healthy.urine.model.Exam
import io.healthy.urine.model.ExamImage
import io.healthy.urine.model.ExamState
import io.healthy.urine.model.ExamState.ScanSession
import io.healthy.urine.model.ResultsState
import io.healthy.urine.model.ResultsState.ExamResults
import io.healthy.urine.model.reducers.Actions.AddColorBoardId
import io.healthy.urine.model.reducers.Actions.AddKitId
import io.healthy.urine.model.reducers.Actions.AddLocalAlgoResults
import io.healthy.urine.model.reducers.Actions.AddResultsToExam
import io.healthy.urine.model.reducers.Actions.CleanScanSession
import io.healthy.urine.model.reducers.Actions.MarkColorBoardAsValidated
import io.healthy.urine.model.reducers.Actions.MarkExamAsAlgoUploaded
import io.healthy.urine.model.reducers.Actions.MarkExamAsCreated
import io.healthy.urine.model.reducers.Actions.MarkScanSessionAsCompleted
import io.healthy.urine.model.reducers.Actions.MarkScanSessionAsFailed
import io.healthy.urine.model.reducers.Actions.PersistedStateLoaded
import io.healthy.urine.model.reducers.Actions.RemoveExam
import io.healthy.urine.model.reducers.Actions.RemoveExamImage
import io.healthy.urine.model.reducers.Actions.ResetState
import io.healthy.urine.model.reducers.Actions.StartScanSession
import io.healthy.urine.model.reducers.Actions.UpdatePartnerTransmissionStatus
import unnamed.Action

/**
 * A null state falls back to a default ExamState. Every branch except ResetState and
 * PersistedStateLoaded works on this copy, and unhandled actions return it unchanged.
 */
fun examReducer(state: ExamState?, action: Action): ExamState = with(state?.copy() ?: ExamState()) {
    when (action) {
        is ResetState -> ExamState()
        is PersistedStateLoaded -> action.state.examState
        is StartScanSession -> apply {
            // The new session takes only these ids from the action, so results, frames and the kit
            // and color board ids of any earlier session are dropped; only its linkedExam is
            // carried over below.
            val session = ScanSession(
                localId = action.localId, orderId = action.orderId, sessionCounter = action.sessionCounter
            )

            // If the previous session has failed, link them together
            scanSession?.let { session.linkedExam = it.linkedExam }

            scanSession = session
        }
        is CleanScanSession -> apply { scanSession = null }
        is AddLocalAlgoResults -> apply {
            // Without a running session the action is ignored. Otherwise buildExamFromScanSession
            // throws if the copied session has no algorithm result, and it may set linkedExam and
            // error on this same session object before it is stored.
            val session =
                scanSession?.copy(
                    algorithmResult = action.algorithmResult,
                    algorithmSuccess = action.algorithmSuccess,
                    toneMappingMode = action.toneMappingMode,
                    frames = action.frames
                ) ?: return@apply
            buildExamFromScanSession(this, session, session.kitId)
            scanSession = session
        }
        is MarkScanSessionAsCompleted -> apply {
            scanSession = scanSession?.copy(completed = true)
        }
        is AddColorBoardId -> apply {
            // Throws IllegalStateException when no session exists, so a color board id is never
            // recorded without one.
            scanSession = checkNotNull(scanSession?.copy()) { "Color Board Id added but session is null" }
                .apply { this.colorBoardId = action.colorBoardId }
        }
        is AddKitId -> apply {
            // The kit id stays with the session for the exam still to be built, and goes onto the
            // session's exam already built, which takes it to addExam while that is not yet sent.
            val session = scanSession?.copy(kitId = action.kitId) ?: return@apply
            scanSession = session
            successfulExams = successfulExams.cloneAndUpdate(session.localId) { it.copy(kitId = action.kitId) }
            sterileExams = sterileExams.cloneAndUpdate(session.localId) { it.copy(kitId = action.kitId) }
        }
        is MarkScanSessionAsFailed -> apply {
            // A failure reported for a different localId, such as an earlier session's, leaves the
            // current session untouched.
            if (scanSession?.localId == action.localId) scanSession = scanSession?.copy(error = action.error)
        }
        is MarkExamAsCreated -> apply {
            // Both lists are searched because the exam may sit in either; this throws if neither
            // holds the localId.
            val exam = checkNotNull((successfulExams + sterileExams).find { it.localId == action.localId }) {
                "Exam marked as created but cannot be found"
            }

            successfulExams = successfulExams.markAsCreated(action.localId, action.examId)
            sterileExams = sterileExams.markAsCreated(action.localId, action.examId)
            // One ExamImage is queued for each frame of the exam, carrying both the local id and
            // the server exam id; failedFrames are not added.
            images += exam.frames.map { ExamImage(it.path, exam.localId, action.examId) }
        }
        is MarkExamAsAlgoUploaded -> apply {
            successfulExams = successfulExams.markAsAlgoUploaded(action.localId)
            sterileExams = sterileExams.markAsAlgoUploaded(action.localId)
        }
        is MarkColorBoardAsValidated -> apply {
            successfulExams = successfulExams.markColorBoardAsValidated(action.localId)
        }
        is AddResultsToExam -> apply {
            // The exam moves to HAS_RESULTS even when another session is running; the results are
            // copied into the session only when it is the current one, and missing results throw.
            successfulExams = successfulExams.markAsHasResults(action.localId)
            if (scanSession?.localId == action.localId) {
                scanSession = scanSession?.copy(examResults = with(action.response) {
                    ExamResults(
                        localId = action.localId,
                        results = results?.toStateResults() ?: error("AddResultsToExam called without results"),
                        resultsInterpretation = resultsInterpretation,
                        error = error,
                        resultDate = resultDate,
                        resultsType = resultsType,
                        withDiagnosis = withDiagnosis,
                        interpretationConfig = interpretationConfig
                    )
                })
            }
        }
        is UpdatePartnerTransmissionStatus -> apply {
            // Any status other than PENDING marks the exam ORDER_STATUS_RECEIVED, and only the
            // successful list is touched.
            if (action.partnerTransmissionStatus != ResultsState.PartnerTransmissionStatus.PENDING) {
                successfulExams = successfulExams.markAsOrderStatusReceived(action.localId)
            }
        }
        is RemoveExam -> apply {
            // Images already queued for the exam stay in images; RemoveExamImage removes them by
            // path.
            successfulExams = successfulExams.filter { it.localId != action.localId }
            sterileExams = sterileExams.filter { it.localId != action.localId }
        }
        is RemoveExamImage -> apply {
            images = images.filter { it.path != action.path }
        }
        else -> this
    }
}

/**
 * Throws if the session has no algorithm result.
 */
fun buildExamFromScanSession(st: ExamState, scanSession: ScanSession, kitId: String? = null) {
    val algorithmResult = checkNotNull(scanSession.algorithmResult) { "Can't build an exam without algo results" }
    val exam = Exam(
        // Fixed colour board, stick type and algorithm version codes; the kit id is the one entered
        colorBoard = "A8_1",
        stickType = "ACON_10",
        clientAlgo = "2291",
        localId = scanSession.localId,
        frames = scanSession.frames.toList(),
        algorithmResult = algorithmResult.copy(),
        toneMappingMode = scanSession.toneMappingMode,
        orderId = scanSession.orderId,
        sessionCounter = scanSession.sessionCounter,
        colorBoardId = scanSession.colorBoardId,
        kitId = kitId
    )

    // Successful exams are put first, so that list runs newest first, while sterile exams are
    // appended at the end.
    if (scanSession.algorithmSuccess) {
        st.successfulExams = listOf(exam) + st.successfulExams
    } else {
        // Frames of the previously linked exam are carried over as failed frames of the new exam,
        // so consecutive failed exams stay linked together.
        scanSession.linkedExam?.run {
            // For example, a linked exam with failedFrames [a] and frames [b, c] gives the new
            // exam failedFrames [a, b, c], so the chain keeps every earlier failed frame.
            exam.failedFrames = failedFrames + frames
        }

        // An exam goes to the sterile list if its algo fails, and to the successful list if it succeeds
        st.sterileExams += exam
        // Storing the new exam as linkedExam lets the next StartScanSession carry it into the
        // following session.
        scanSession.linkedExam = exam
        // The session error is derived from the boundary of the failed algorithm result.
        scanSession.error = ScanSession.Error.fromBoundary(algorithmResult.boundary)
    }
}

/**
 * Also stores the server examId, unlike the helpers below, which change only the state through
 * updateState.
 */
private fun List<Exam>.markAsCreated(localId: String, examId: String) = cloneAndUpdate(localId) {
    it.copy(state = Exam.State.CREATED, examId = examId)
}

private fun List<Exam>.markAsAlgoUploaded(localId: String) = updateState(localId, Exam.State.ALGO_UPLOADED)

private fun List<Exam>.markColorBoardAsValidated(localId: String) =
    updateState(localId, Exam.State.COLOR_BOARD_VALIDATED)

private fun List<Exam>.markAsHasResults(localId: String) = updateState(localId, Exam.State.HAS_RESULTS)

private fun List<Exam>.markAsOrderStatusReceived(localId: String) = updateState(localId, Exam.State.ORDER_STATUS_RECEIVED)

private fun List<Exam>.updateState(localId: String, state: Exam.State) = cloneAndUpdate(localId) {
    it.copy(state = state)
}

/**
 * Every exam with a matching localId is replaced by the result of update, and the rest are kept as
 * they are; no match, or an empty list, gives an equal new list.
 */
private fun List<Exam>.cloneAndUpdate(localId: String, update: (Exam) -> Exam) = map { exam ->
    if (exam.localId == localId) update(exam) else exam
}
