package unnamed

/**
 * Logged when a sync step fails an exam for good, with the response that made it fail.
 */
class ExamFailedEvent(response: String, task: String, localId: String, examId: String?) : LogEvent(
    "Exam LOCALID (EXAMID) failed to TASK: RESPONSE",
    mapOf("LOCALID" to localId, "EXAMID" to examId, "TASK" to task, "RESPONSE" to response),
)
