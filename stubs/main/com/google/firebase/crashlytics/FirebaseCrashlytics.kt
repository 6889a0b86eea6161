// Stand-in for Firebase Crashlytics, which the Maven registry does not serve. It keeps what the app
// hands it (log lines, custom keys, recorded exceptions) in memory instead of sending a crash
// report; only the members the app calls are here.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    /**
     * Kept without limit; Crashlytics keeps only the last 64 kB of log lines.
     */
    val logs = mutableListOf<String>()
    val customKeys = mutableMapOf<String, Any?>()
    val exceptions = mutableListOf<Throwable>()

    fun log(message: String) {
        logs += message
    }

    fun setCustomKey(key: String, value: String?) {
        customKeys[key] = value
    }

    fun recordException(throwable: Throwable) {
        exceptions += throwable
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
