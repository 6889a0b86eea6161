/*
 * Sets FLAG_SECURE on every subclass's window right after creation, and lets subclasses override
 * screenPolicy.
 */
package io.healthy.dip.base

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import unnamed.ScreenPolicies
import unnamed.ScreenPolicy

/**
 * Base of the screens that show health data: their content is kept out of screenshots and the
 * recent-apps preview.
 */
open class BaseSecuredActivity : AppCompatActivity() {
    /** How this screen shows itself; the chat it hosts takes its style from it. */
    open val screenPolicy: ScreenPolicy get() = ScreenPolicies.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, when the window exists. Passing the same value as flags and
        // mask turns this one flag on and leaves the others alone.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
