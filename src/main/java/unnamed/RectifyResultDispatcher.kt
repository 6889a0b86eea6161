/*
 * Wraps a scan result and its callback as a Runnable, so whichever thread runs it is the one that
 * gets onRectifyResult.
 */
package unnamed

import io.healthy.core.algo.AlgoRunner
import io.healthy.core.algo.AlgoSetup

/**
 * Hands a scan result to the camera screen's callback on the thread it is posted to.
 */
class RectifyResultDispatcher(
    private val callback: AlgoRunner.Callback,
    private val result: AlgoSetup.ScanResult,
) : Runnable {
    override fun run() = callback.onRectifyResult(result)
}
