/*
 * Declares the contract for server initialization and its result types, provides the coroutine
 * contexts, and logs how calls end.
 */
package unnamed

import io.healthy.urine.core.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Runs the app's initialization with the server: init, flow configuration, then the
 * questionnaires the order needs.
 */
interface FlowInitializationManager {
    suspend fun initializeFlow()

    sealed class Result {
        abstract class Success : Result()
        open class Failure(val recoverable: Boolean) : Result()
    }

    /**
     * A failed call as the network saw it: offline is recoverable, the rest is not.
     */
    open class NetworkResult(recoverable: Boolean) : Result.Failure(recoverable) {
        class Connectivity(offline: Boolean) : NetworkResult(offline)
    }
}

/**
 * The coroutine contexts: the main thread for the UI and the state, IO for the network.
 */
open class DispatchersProvider {
    /**
     * Both methods are open, so a subclass can supply other contexts.
     */
    open fun context(): CoroutineContext = Dispatchers.Main

    open fun provide(): CoroutineContext = Dispatchers.IO
}

/**
 * An alias, so both names refer to the same class.
 */
typealias DispatcherProvider = DispatchersProvider

class UnexpectedPathException : IllegalStateException("Flow initialization reached an unexpected state")

/**
 * Logs how a call to the server ended.
 */
object NetworkErrorLogger {
    @JvmStatic
    fun log(response: NetworkService.ServiceResponse<*>, url: String) {
        // A success logs at verbose level; anything else logs a warning with the response class's
        // simple name, such as "url failed: NoInternet".
        if (response is NetworkService.ServiceResponse.SuccessResponse<*>) AppLog.verbose("$url succeeded")
        else AppLog.warn("$url failed: ${response.javaClass.simpleName}")
    }
}

/**
 * The receiver is a success, so this always takes the verbose branch, with label used as the url
 * text.
 */
fun NetworkService.ServiceResponse.SuccessResponse<*>.handleSuccess(label: String) = NetworkErrorLogger.log(this, label)
