/*
 * Holds the splash for 1200 ms on a main-thread coroutine scope, then opens OpeningActivity with a
 * fade and finishes; the scope belongs to this activity and is cancelled in onDestroy.
 */
package io.healthy.dip.opening

import android.content.Intent
import android.os.Bundle
import io.healthy.dip.base.BaseSecuredActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseSecuredActivity() {

    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope.launch {
            delay(1200)
            startActivity(Intent(this@SplashActivity, OpeningActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            // Finishing removes the splash, so it is not returned to later.
            finish()
        }
    }

    override fun onDestroy() {
        // A splash left before the delay ends opens nothing.
        scope.cancel()
        super.onDestroy()
    }
}
