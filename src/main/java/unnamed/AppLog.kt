/*
 * Formats log messages and hands each one to every logger in loggers. All the level methods funnel
 * into log. It appends optional arguments in brackets, then builds for each logger a prefix from
 * the level initial, the thread id when off the main thread, and the calling file, line and method
 * found by walking the stack past this object.
 */
package unnamed

import android.os.Looper

object AppLog {
    @JvmField
    var tag: String = ""

    /**
     * Stays empty until assigned; while it is empty, log returns before any formatting or stack
     * walk.
     */
    @JvmField
    var loggers: List<Logger> = emptyList()

    @JvmStatic
    @JvmOverloads
    fun debug(message: String, first: Any? = null, error: Throwable? = null, data: Any? = null) {
        log(LogLevel.DEBUG, message, first, data = data, error = error)
    }

    @JvmStatic
    @JvmOverloads
    fun error(message: String, first: Any? = null, error: Throwable? = null, data: Any? = null) {
        log(LogLevel.ERROR, message, first, data = data, error = error)
    }

    @JvmStatic
    @JvmOverloads
    fun info(message: String, first: Any? = null, second: Any? = null, error: Throwable? = null, data: Any? = null) {
        log(LogLevel.INFO, message, first, second, data, error)
    }

    @JvmStatic
    @JvmOverloads
    fun verbose(message: String, error: Throwable? = null, data: Any? = null) {
        log(LogLevel.VERBOSE, message, data = data, error = error)
    }

    @JvmStatic
    fun v(message: String) = verbose(message)

    @JvmStatic
    fun d(message: String) = debug(message)

    @JvmStatic
    @JvmOverloads
    fun warn(message: String, first: Any? = null, error: Throwable? = null, data: Any? = null) {
        log(LogLevel.WARN, message, first, data = data, error = error)
    }

    fun log(level: LogLevel, message: String, first: Any? = null, second: Any? = null, data: Any? = null, error: Throwable? = null) {
        var message = message
        if (level.ordinal > 5) return
        if (loggers.isEmpty()) return
        // With first 3 and second "x" the text becomes "msg [3, x]"; with only second it is "msg
        // [x]"; a null first never shows.
        if (second != null) {
            message = if (first != null) "$message [$first, $second]" else "$message [$second]"
        } else if (first != null) {
            message = "$message [$first]"
        }
        for (logger in loggers) {
            // The level's first letter, so WARN yields "W".
            val result = StringBuilder(level.name.substring(0, 1))
            result.append(" ")
            val thread = Thread.currentThread()
            // Main-thread lines carry no thread id; other threads get a marker such as "<12> ".
            if (thread != Looper.getMainLooper().thread) {
                result.append("<")
                result.append(thread.id)
                result.append("> ")
            }
            // The first frame outside AppLog is reported as the call site
            val stackTrace = Throwable().fillInStackTrace().stackTrace
            val site = stackTrace.indexOfFirst { it.className != AppLog::class.java.name }
            // A stack without such a frame gets no call-site block.
            if (site >= 0) {
                result.append("[")
                var fileName = stackTrace[site].fileName
                val lineNumber = stackTrace[site].lineNumber
                if (fileName != null) {
                    // Keeps the part before the first dot, so "OrderStore.kt" becomes
                    // "OrderStore"; split always returns at least one element.
                    fileName = fileName.split(".").firstOrNull() ?: fileName
                    result.append(fileName)
                    // A negative line number, which the stack frame reports when the line is
                    // unknown, is left out together with its colon.
                    if (lineNumber >= 0) {
                        result.append(":")
                        result.append(lineNumber)
                    }
                } else {
                    result.append(stackTrace[site].className)
                }
                result.append(" > ")
                result.append(stackTrace[site].methodName)
                result.append("] ")
            }
            // A finished line can read "I <12> [OrderStore:205 > updateStatus] Order status
            // processed: TESTING"; data and error are passed on as given.
            logger.log(level, result.append(message).toString(), data, error)
        }
    }
}
