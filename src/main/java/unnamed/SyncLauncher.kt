/*
 * Runs suspendable sync steps as children of a caller-owned Job, so cancelling that job cancels
 * the step's coroutine, its callback included.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one sync step: the step on the IO context under the sync job, then its callback with the
 * step's result on the main thread, where the store takes dispatches.
 */
object SyncLauncher {
    @JvmStatic
    fun <T> launch(dispatchers: DispatchersProvider, job: Job, step: suspend () -> T, callback: (T) -> Any?): Job =
        CoroutineScope(dispatchers.provide() + job).launch {
            val result = step()
            withContext(dispatchers.context()) { callback(result) }
        }
}

/**
 * The wait before a retried sync step.
 */
open class DelayProvider {
    /**
     * Open so the wait can be replaced. kotlinx's delay suspends without blocking and is
     * cancellable.
     */
    open suspend fun sleep(millis: Long) = delay(millis)
}
