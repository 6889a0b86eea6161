/*
 * Checks two logging paths. AppLog formats each line with a level letter, the caller and the
 * arguments, and passes it to every registered logger. Logger sends events to each backend, here a
 * Crashlytics sink and a monitoring logger with a suspend writer. Both lists are global, so
 * tearDown empties them to keep tests apart.
 */
package unnamed

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @After
    fun tearDown() {
        // Without this reset, the global lists would carry these loggers into other tests.
        AppLog.loggers = emptyList()
        Logger.backends = emptyList()
    }

    @Test
    fun appLogFormatsEachLineForEverySink() {
        val lines = mutableListOf<Pair<LogLevel, String>>()
        AppLog.loggers = listOf(object : Logger {
            override fun log(level: LogLevel, message: String, data: Any?, error: Throwable?) {
                lines += level to message
            }
        })
        AppLog.info("Loaded", "a", "b")
        AppLog.warn("Careful")
        assertEquals(LogLevel.INFO, lines[0].first)
        // The level letter comes first, then in brackets the calling class, a digit run and the
        // method, then the message and the arguments as a list.
        assertTrue(lines[0].second, lines[0].second.matches(Regex("I \\[LoggingTest:\\d+ > appLogFormatsEachLineForEverySink] Loaded \\[a, b]")))
        assertTrue(lines[1].second.startsWith("W ["))
    }

    @Test
    fun eventsReachEveryBackend() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        val written = java.util.concurrent.LinkedBlockingQueue<Pair<LogEvent, ErrorInfo>>()
        Logger.backends = listOf(
            CrashlyticsLogSink(crashlytics),
            MonitoringLogger(object : MonitoringLogger.LogWriter {
                override suspend fun write(event: LogEvent, error: ErrorInfo) {
                    written.put(event to error)
                }
            }),
        )
        // The TASK placeholder in the text is replaced with its value, giving Failed to upload.
        Logger.warning(LogEvent("Failed to TASK", mapOf("TASK" to "upload")))
        Monitor.e(Logs.ErrorCompressingFile("trace.json", "/exams", "disk full"))

        assertTrue(crashlytics.logs.contains("warning: Failed to upload"))
        assertTrue(crashlytics.logs.contains("Error compressing file: Error compressing file"))
        // The writer may run off the test thread, so each of the two events is awaited for up to
        // five seconds and then keyed by its text.
        val events = List(2) { written.poll(5, java.util.concurrent.TimeUnit.SECONDS) }.associate { it.first.text to it.second }
        assertEquals(Severity.WARNING, events["Failed to upload"])
        // The error's context message carries the reason given to ErrorCompressingFile.
        assertEquals("disk full", events["Error compressing file"]?.contextMessage)
    }
}
