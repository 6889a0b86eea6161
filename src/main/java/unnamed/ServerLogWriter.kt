/*
 * Turns each event and its error details into one server log entry and hands it to Server.
 */
package unnamed

import io.healthy.urine.model.Model

/**
 * Sends each event of the event log to the server log, with its severity as the level and the
 * event's values, the error's values and the patient as metadata.
 */
class ServerLogWriter(private val server: Server, private val model: Model) : MonitoringLogger.LogWriter {
    override suspend fun write(event: LogEvent, error: ErrorInfo) {
        // On a shared key the later map wins: error metadata overrides event params, and context
        // and patientId override both. With params {context=a} and a context message b, b is sent.
        val metadata = event.params.orEmpty() + error.metadata +
            listOfNotNull(
                error.contextMessage?.let { "context" to it },
                model.state.clientState.patientId?.let { "patientId" to it },
            )
        server.sendDataDogLog(
            DataDogLog(
                level = (error as? Severity)?.message ?: Severity.ERROR.message,
                message = event.text,
                metadata = metadata,
                category = event.category,
            ),
        )
    }
}
