/*
 * Times answers: questionShown stamps the moment, and answered reports the elapsed time with the
 * question and answer.
 */
package unnamed

import android.os.SystemClock

/**
 * Follows the user through the chats: when a question was put, and how long its answer took.
 * What it measures goes out through the chat's event source.
 */
class ChatTracker {
    private var askedAt = 0L

    fun questionShown() {
        askedAt = SystemClock.elapsedRealtime()
    }

    fun answered(source: ChatEventSource, question: String, answer: String) {
        // elapsedRealtime does not jump with wall-clock changes; 2500 ms gives 2.5 seconds.
        val seconds = (SystemClock.elapsedRealtime() - askedAt) / 1000.0
        source.report("Answer", mapOf("question" to question, "answer" to answer, "seconds" to seconds))
    }

    fun triggered(source: ChatEventSource, trigger: String) = source.report("Trigger", mapOf("name" to trigger))
}
