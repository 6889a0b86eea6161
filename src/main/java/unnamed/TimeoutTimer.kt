/*
 * Holds at most one delayed main-thread callback. A new schedule first removes the pending one, so
 * only the latest fires.
 */
package unnamed

import android.os.Handler
import android.os.Looper

/**
 * Runs one callback on the main thread when its time has passed, unless cancelled first.
 */
class TimeoutTimer {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun schedule(delayMillis: Long, callback: Runnable) {
        cancel()
        pending = callback
        handler.postDelayed(callback, delayMillis)
    }

    fun cancel() {
        pending?.let(handler::removeCallbacks)
        pending = null
    }
}
