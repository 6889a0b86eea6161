/*
 * Process-wide holders: the application context, a main-thread coroutine scope, device facts for
 * uploads, and the font scale.
 */
package unnamed

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The application context, set once at start-up.
 */
object AppContextHolder {
    /**
     * Reading it before start-up assigns it throws UninitializedPropertyAccessException, since it
     * is lateinit.
     */
    @JvmStatic
    lateinit var globalContext: Context

    @JvmStatic
    fun getContext(): Context = globalContext
}

/**
 * The app-wide coroutine scope, on the main thread.
 */
object AppScopes {
    /**
     * SupervisorJob keeps one failed child from cancelling the others or the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

/**
 * What the app and the device are, as the exam upload names them.
 */
class AppMetadata(
    val product: String = "dip",
    val manufacturer: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val osVersion: String = Build.VERSION.RELEASE,
    val variant: String = "dip_e2e",
)

object DisplayUtils {
    fun fontScale(context: Context): Float = context.resources.configuration.fontScale
}
