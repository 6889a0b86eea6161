/*
 * Wraps two SharedPreferences files behind typed getters and setters. The scan session's flags and
 * timestamps are properties over fixed keys.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import unnamed.AppUtils.put

const val CHAT_DEPENDENCY_PREF = "chatDependency"
const val PCP_VERIFICATION_PREF = "pcpVerification"
const val COMPLETED_QUESTIONNAIRE_PREF = "completedQuestionnaire"

/**
 * The app's preferences. Values are written to the encrypted preferences and read from them first,
 * then from the plain ones that older versions wrote. The encrypted file stands in for the
 * platform's keystore-backed preferences, which need a device keystore.
 */
class SessionInfo(context: Context) {
    val plainPrefs: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    val encryptedPrefs: SharedPreferences = context.getSharedPreferences("encrypted_preferences", Context.MODE_PRIVATE)

    /**
     * A key present in the encrypted file hides the plain one entirely: if both files hold
     * TimedOut, only the encrypted value is read.
     */
    private fun source(key: String) = if (encryptedPrefs.contains(key)) encryptedPrefs else plainPrefs

    /**
     * Null when neither file has the key.
     */
    fun getString(key: String): String? = source(key).getString(key, null)

    fun getInt(key: String, default: Int): Int = source(key).getInt(key, default)

    fun getBoolean(key: String, default: Boolean): Boolean = source(key).getBoolean(key, default)

    fun readFlag(key: String, default: Boolean) = getBoolean(key, default)

    /**
     * Unlike the other getters, the long ones read only the file the flag names, with no fallback.
     * A value written with encrypted = true reads back as the default when encrypted is left
     * false.
     */
    @JvmOverloads
    fun getLong(key: String, default: Long, encrypted: Boolean = false): Long =
        (if (encrypted) encryptedPrefs else plainPrefs).getLong(key, default)

    @JvmOverloads
    fun putLong(key: String, value: Long, encrypted: Boolean = false) =
        (if (encrypted) encryptedPrefs else plainPrefs).put(key, value)

    /**
     * Always writes the encrypted file, so after a write the plain value for that key is no longer
     * read.
     */
    fun setValue(key: String, value: Any?) = encryptedPrefs.put(key, value)

    var scanEnqueued: Boolean
        get() = getBoolean("ScanEnqueued", false)
        set(value) = setValue("ScanEnqueued", value)

    var uploadEnqueue: Long
        get() = getLong("UploadEnqueue", 0L, true)
        set(value) = putLong("UploadEnqueue", value, true)

    /** When the running scan session started; 0 when none has. */
    val startTime: Long get() = getLong("ScanStartTime", 0L, true)

    fun setScanStartTime(time: Long) = putLong("ScanStartTime", time, true)

    /**
     * Also true when ScanInProgress was never written, since the default is false.
     */
    val isEnded: Boolean get() = !getBoolean("ScanInProgress", false)

    fun setScanInProgress(inProgress: Boolean) = setValue("ScanInProgress", inProgress)

    fun isTimedOut() = getBoolean("TimedOut", false)

    fun setTimedOut(timedOut: Boolean) = setValue("TimedOut", timedOut)

    /** A session that ran past its time is left to the timeout dialog, not to the idle reset. */
    fun isPastIdleLimit() = isTimedOut()
}
