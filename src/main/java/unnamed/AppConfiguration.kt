/*
 * Builds the server addresses the app calls: each helper joins a base URL with a fixed segment and
 * the given path. Both base URLs are looked up again on every access, so a System property changed
 * at run time takes effect on the next call without a new instance.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import io.healthy.dip.R

/**
 * Where the server is. The base URLs are settings, read at each call: the System properties
 * dip.server.url and dip.logs.url, else the string resources server_url and logs_url.
 */
class AppConfiguration(private val context: Context) {
    private val baseUrl: String
        get() = System.getProperty("dip.server.url") ?: context.getString(R.string.server_url)

    val logsUrl: String
        get() = System.getProperty("dip.logs.url") ?: context.getString(R.string.logs_url)

    /**
     * Joins with one slash: base B and path "exams" give "B/exams"; verificationUrl and authUrl
     * insert their segment the same way.
     */
    fun url(path: String) = "$baseUrl/$path"

    fun verificationUrl(path: String) = "$baseUrl/verification/$path"

    fun authUrl(path: String) = "$baseUrl/auth/$path"

    val lifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
