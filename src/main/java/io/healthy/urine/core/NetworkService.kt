/*
 * Holds one OkHttpClient and runs its calls on the IO dispatcher, applying the timeout carried by
 * the call's HttpRequest tag. It also reports whether any network is active. ServiceResponse is
 * the sealed outcome callers branch on with when.
 */
package io.healthy.urine.core

import android.net.ConnectivityManager
import io.healthy.urine.model.Model
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Response
import unnamed.AppContextHolder

/**
 * The HTTP client of the app and the typed outcome of a call.
 */
class NetworkService(val model: Model) {
    /**
     * One client per NetworkService, so every call made through it shares the same connection pool
     * and dispatcher.
     */
    val client: OkHttpClient = OkHttpClient()

    /**
     * Runs the call off the main thread, within the timeout of the HttpRequest it was made from
     * (its tag), and gives the status code with the response.
     */
    suspend fun execute(call: Call): Pair<Int, Response> = withContext(Dispatchers.IO) {
        // Only requests tagged with an HttpRequest get this override; untagged calls keep the
        // client's default timeouts.
        call.request().tag(HttpRequest::class.java)?.let {
            // The call timeout spans the whole call: a timeout of 30000 ms fails the call after 30
            // s, even while data is still arriving.
            call.timeout().timeout(it.timeout, TimeUnit.MILLISECONDS)
        }
        // This call blocks. An IOException from OkHttp propagates to the caller, who owns the
        // response and must close it.
        val response = call.execute()
        response.code to response
    }

    /**
     * Whether the device has an active network at all.
     */
    fun hasActiveNetwork(): Boolean =
        AppContextHolder.globalContext.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null

    /**
     * The shape of an error body: only its message is read.
     */
    @Serializable
    data class ErrorResponse(val message: String)

    /**
     * With out T and Nothing-typed failure cases, each failure can stand in for a response of any
     * data type.
     */
    sealed class ServiceResponse<out T> {
        data class SuccessResponse<out T>(@JvmField val data: T) : ServiceResponse<T>()
        data class BadRequest(val error: ErrorResponse) : ServiceResponse<Nothing>()
        data class Unauthorized(val error: ErrorResponse) : ServiceResponse<Nothing>()
        data class Forbidden(val error: ErrorResponse) : ServiceResponse<Nothing>()
        data class NotFound(val error: ErrorResponse) : ServiceResponse<Nothing>()
        data class Conflict(val error: ErrorResponse) : ServiceResponse<Nothing>()
        data class PreconditionFailed(val error: ErrorResponse) : ServiceResponse<Nothing>()
        data class Timeout(val error: ErrorResponse) : ServiceResponse<Nothing>()
        /**
         * Unlike the other failure cases, this one holds a bare message instead of a parsed error
         * body.
         */
        data class ClientError(val message: String) : ServiceResponse<Nothing>()
        data class Failure(val error: ErrorResponse) : ServiceResponse<Nothing>()
        /**
         * Wraps an exception instead of a server body.
         */
        data class UnexpectedFailure(val exception: Exception) : ServiceResponse<Nothing>()
        data object Empty : ServiceResponse<Nothing>()
        data object ConnectionFailure : ServiceResponse<Nothing>()
        data object ServerFailure : ServiceResponse<Nothing>()
        data object NoInternet : ServiceResponse<Nothing>()
    }
}
