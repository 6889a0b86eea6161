package backend

import org.junit.rules.ExternalResource

/**
 * Runs the backend stand-in around each test, with the app pointed at it.
 */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        backend = Backend.startForApp()
    }

    override fun after() {
        backend.close()
        System.clearProperty("dip.server.url")
        System.clearProperty("dip.logs.url")
    }
}
