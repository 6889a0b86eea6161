/*
 * Launches suspending blocks under a given job, and wraps the server call that skips an order's
 * PCP step.
 */
package unnamed

import io.healthy.urine.core.NetworkService
import io.healthy.urine.core.SetPcpSkippedResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs a block in a scope under a job, then hands its result to the callback, if any.
 */
object CoroutineRunner {
    fun <T> run(scope: CoroutineScope, job: Job, block: suspend () -> T, callback: ((T) -> Unit)?) =
        scope.launch(job) {
            val result = block()
            callback?.invoke(result)
        }
}

/**
 * Tells the server that the user skipped the PCP questions of an order.
 */
class SkipPcpCoroutine(private val viewModel: AnalysisViewModel, private val orderId: String) {
    suspend operator fun invoke(): NetworkService.ServiceResponse<SetPcpSkippedResponse> =
        viewModel.nextFlowRepository.server.setPcpSkipped(SetPcpSkippedRequest(orderId))
}
