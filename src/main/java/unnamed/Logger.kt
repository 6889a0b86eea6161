/*
 * Two logging paths: Logger implementations such as LogcatLogger take a level and a text line,
 * while Logger's companion hands structured LogEvents to every LogDestination in backends, each
 * paired with an ErrorInfo that is either a Severity or a ReportedError. CrashlyticsLogSink turns
 * each pair into one Crashlytics log line and records a ReportedError's throwable as an exception.
 * ErrorReporter and Monitor feed errors into the same backends.
 */
package unnamed

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

enum class LogLevel { DEBUG, ERROR, INFO, VERBOSE, WARN }

/**
 * A sink of AppLog's formatted lines; its companion is the structured event log that hands each
 * LogEvent to every destination in backends.
 */
interface Logger {
    fun log(level: LogLevel, message: String, data: Any?, error: Throwable?)

    companion object {
        @JvmStatic
        var backends: List<LogDestination> = emptyList()

        // log and info make the same call, as do error and logError.
        @JvmStatic
        fun log(event: LogEvent) = send(event, Severity.INFO)

        @JvmStatic
        fun info(event: LogEvent) = send(event, Severity.INFO)

        @JvmStatic
        fun warning(event: LogEvent) = send(event, Severity.WARNING)

        @JvmStatic
        fun error(event: LogEvent) = send(event, Severity.ERROR)

        @JvmStatic
        fun logError(event: LogEvent) = send(event, Severity.ERROR)

        // Both the event text and the error message are the throwable's toString, and the error
        // keeps the throwable, so a Crashlytics sink also records it.
        @JvmStatic
        fun report(throwable: Throwable) =
            send(LogEvent(throwable.toString()), ReportedError(throwable.toString(), throwable = throwable))

        private fun send(event: LogEvent, error: ErrorInfo) = backends.forEach { it.log(event, error) }
    }
}

/**
 * A structured log event. Each key of params that appears in the message is replaced by its value
 * in text, so "Exam LOCALID" with LOCALID=42 reads "Exam 42".
 */
open class LogEvent @JvmOverloads constructor(
    val message: String,
    val params: Map<String, Any?>? = null,
    val category: String? = null,
) {
    val text: String
        get() = params.orEmpty().entries.fold(message) { text, (key, value) -> text.replace(key, value.toString()) }

    override fun toString() = text
}

/**
 * What a destination gets beside each event: its severity, or the error it reports.
 */
interface ErrorInfo {
    val message: String
    val contextMessage: String? get() = null
    val metadata: Map<String, Any?> get() = emptyMap()
}

enum class Severity : ErrorInfo {
    INFO, WARNING, ERROR;

    /**
     * Lowercased name, so a Crashlytics line reads as warning: followed by the text.
     */
    override val message: String get() = name.lowercase()
}

interface LogDestination {
    fun log(event: LogEvent, error: ErrorInfo)
}

class LogcatLogger(context: Context) : Logger {
    /**
     * The tag is the app's label from its application info.
     */
    private val tag = context.applicationInfo.loadLabel(context.packageManager).toString()

    override fun log(level: LogLevel, message: String, data: Any?, error: Throwable?) {
        // data follows the message after a space through its toString; a null error is passed on
        // to Log unchanged.
        val text = if (data != null) "$message $data" else message
        when (level) {
            LogLevel.DEBUG -> Log.d(tag, text, error)
            LogLevel.ERROR -> Log.e(tag, text, error)
            LogLevel.INFO -> Log.i(tag, text, error)
            LogLevel.VERBOSE -> Log.v(tag, text, error)
            LogLevel.WARN -> Log.w(tag, text, error)
        }
    }
}

class CrashlyticsLogSink(private val crashlytics: FirebaseCrashlytics) : LogDestination {
    override fun log(event: LogEvent, error: ErrorInfo) {
        crashlytics.log("${error.message}: ${event.text}")
        if (error is ReportedError) error.throwable?.let { crashlytics.recordException(it) }
    }
}

/**
 * An error for the error log; a silent one is not reported as a crash.
 */
class ReportedError(
    override val message: String,
    val silent: Boolean = false,
    val throwable: Throwable? = null,
) : ErrorInfo

object ErrorReporter {
    @JvmStatic
    fun report(error: ReportedError) {
        AppLog.error(error.message)
        // Always written to AppLog; a silent error goes no further, and otherwise the backends get
        // a plain event at ERROR severity without any throwable.
        if (!error.silent) Logger.error(LogEvent(error.message))
    }
}

/**
 * Reports an error (such as one of the Logs events) to the event log.
 */
object Monitor {
    @JvmStatic
    fun e(error: ErrorInfo) = Logger.backends.forEach { it.log(LogEvent(error.message, error.metadata), error) }
}

object Logs {
    @JvmStatic
    fun info(message: String) = Logger.info(LogEvent(message))

    class ErrorCompressingFile(fileName: String, folderPath: String, error: String) : ErrorInfo {
        override val message = "Error compressing file"
        override val contextMessage = error
        override val metadata = mapOf("fileName" to fileName, "folderPath" to folderPath)
    }

    class ErrorReadingFileFromDisk(fileName: String, folderName: String, shouldEncrypt: Boolean, error: String) : ErrorInfo {
        override val message = "Error reading file from disk"
        override val contextMessage = error
        override val metadata = mapOf("fileName" to fileName, "folderName" to folderName, "shouldEncrypt" to shouldEncrypt)
    }

    class ErrorSavingFileToDisk(fileName: String, folderName: String, shouldEncrypt: Boolean, error: String) : ErrorInfo {
        override val message = "Error saving file to disk"
        override val contextMessage = error
        override val metadata = mapOf("fileName" to fileName, "folderName" to folderName, "shouldEncrypt" to shouldEncrypt)
    }
}
