/*
 * Forwards each log event and its error to a LogWriter by launching the suspend write on a new
 * IO-dispatcher coroutine scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MonitoringLogger(private val writer: LogWriter) : LogDestination {
    override fun log(event: LogEvent, error: ErrorInfo) {
        CoroutineScope(Dispatchers.IO).launch { writer.write(event, error) }
    }

    interface LogWriter {
        suspend fun write(event: LogEvent, error: ErrorInfo)
    }
}
