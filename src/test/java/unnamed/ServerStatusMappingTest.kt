/*
 * Checks how `Server` maps HTTP statuses, bodies and transport failures onto `ServiceResponse`
 * cases, and how `withRetry` backs off. An in-process HTTP server on the loopback address answers
 * every path with whatever `status` and `body` hold. `setUp` starts it, points the
 * "dip.server.url" system property at its port, and only then builds the `Server`. `tearDown`
 * stops it and clears the property. `answer` sets both fields and makes one blocking call, so each
 * assertion sees exactly one scripted response. The retry test runs on virtual time.
 */
package unnamed

import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import io.healthy.urine.core.NetworkService
import io.healthy.urine.core.NetworkService.ErrorResponse
import io.healthy.urine.core.NetworkService.ServiceResponse
import io.healthy.urine.model.Model
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerStatusMappingTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: Server

    // A server that answers every call with the status and body set here.
    private var status = 200
    private var body = ""
    /**
     * Port 0 lets the system choose a free port, read back after start.
     */
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val bytes = body.toByteArray()
                // In the JDK server −1 means no body, while 0 would mean chunked, so an empty body
                // must send −1.
                it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    @Before
    fun setUp() {
        AppContextHolder.globalContext = context
        http.start()
        // Set only after `start`, once the bound port is known, and before the `Server` is built.
        System.setProperty("dip.server.url", "http://127.0.0.1:${http.address.port}")
        val model = Model(PersistenceService(context))
        server = Server(model, NetworkService(model), AppConfiguration(context))
    }

    @After
    fun tearDown() {
        http.stop(0)
        System.clearProperty("dip.server.url")
    }

    /**
     * The parameters shadow the test's fields, so the qualified `this@` writes them into the
     * fields the handler reads.
     */
    private fun answer(status: Int, body: String): ServiceResponse<*> = runBlocking {
        this@ServerStatusMappingTest.status = status
        this@ServerStatusMappingTest.body = body
        server.getFlowConfiguration()
    }

    @Test
    fun statusCodesMapToTheirCases() {
        val error = """{"message":"no"}"""
        val expected = ErrorResponse("no")
        // A JSON error body is decoded into `ErrorResponse`, and each listed status maps to its
        // own case, 440 to `Timeout`.
        assertEquals(ServiceResponse.BadRequest(expected), answer(400, error))
        assertEquals(ServiceResponse.Unauthorized(expected), answer(401, error))
        assertEquals(ServiceResponse.Forbidden(expected), answer(403, error))
        assertEquals(ServiceResponse.NotFound(expected), answer(404, error))
        assertEquals(ServiceResponse.Conflict(expected), answer(409, error))
        assertEquals(ServiceResponse.PreconditionFailed(expected), answer(412, error))
        assertEquals(ServiceResponse.Timeout(expected), answer(440, error))
        // A status without its own case becomes `ClientError` carrying the raw body text.
        assertEquals(ServiceResponse.ClientError("teapot"), answer(418, "teapot"))
        // A 503 maps to `ServerFailure`, which carries no body.
        assertEquals(ServiceResponse.ServerFailure, answer(503, ""))
        // A body that does not decode is an unexpected failure, on success and on error alike.
        assertTrue(answer(200, "{}") is ServiceResponse.UnexpectedFailure)
        assertTrue(answer(404, "not json") is ServiceResponse.UnexpectedFailure)
    }

    @Test
    fun unreachableServerIsAConnectionFailureOrNoInternet() {
        // With the server stopped the connection is refused, which counts as a connection failure
        // while a network is active.
        http.stop(0)
        assertEquals(ServiceResponse.ConnectionFailure, runBlocking { server.getFlowConfiguration() })
        // With no active network the same call reports no internet instead.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(ServiceResponse.NoInternet, runBlocking { server.getFlowConfiguration() })
    }

    @Test
    fun withRetryBacksOffOnFailuresAndStopsOnFinalAnswers() = runTest {
        val retries = mutableListOf<Int>()
        var attempts = 0
        val failing = server.withRetry(onRetry = { retries += it }) {
            attempts++
            ServiceResponse.ServerFailure
        }
        assertEquals(ServiceResponse.ServerFailure, failing)
        // Server failures are retried: six attempts in all, and `onRetry` receives the retry
        // numbers 1 to 5.
        assertEquals(6, attempts)
        assertEquals(listOf(1, 2, 3, 4, 5), retries)
        // Waits of 2, 4, 8, 8 and 8 seconds.
        assertEquals(30_000L, currentTime)

        attempts = 0
        val recovered = server.withRetry(initialWait = 500) {
            if (++attempts < 3) ServiceResponse.ConnectionFailure else ServiceResponse.SuccessResponse("ok")
        }
        assertEquals(ServiceResponse.SuccessResponse("ok"), recovered)
        // The clock moves by the 500 ms initial wait plus 2 s and 4 s before the second and third
        // attempts; the third succeeds.
        assertEquals(30_000L + 500 + 2_000 + 4_000, currentTime)

        attempts = 0
        // `NotFound` is a final answer, returned after one attempt with no retry.
        val refused = server.withRetry {
            attempts++
            ServiceResponse.NotFound(ErrorResponse("gone"))
        }
        assertEquals(ServiceResponse.NotFound(ErrorResponse("gone")), refused)
        assertEquals(1, attempts)
    }
}
