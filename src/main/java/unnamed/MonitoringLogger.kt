package unnamed

class MonitoringLogger(private val writer: LogWriter) : LogDestination {
    override fun log(event: LogEvent, error: ErrorInfo) {
        oe1.l(wh1.a(j70.b)) { writer.write(event, error) }
    }

    /**
     * write may suspend, while log is a plain function.
     */
    interface LogWriter {
        suspend fun write(event: LogEvent, error: ErrorInfo)
    }
}
