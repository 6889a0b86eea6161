/*
 * Keeps app state as strings in one private SharedPreferences file named "persistence", opens the
 * encrypted file that EncryptionManager reads, and marks elevated result levels. Storage wraps the
 * preferences, so callers read with [] and write with put.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import io.healthy.urine.model.ResultsState.ExamResults.InterpretationConfig
import java.io.File

/**
 * Key-value storage of the app state.
 */
class PersistenceService(context: Context) {
    val storage = Storage(context.getSharedPreferences("persistence", Context.MODE_PRIVATE))

    class Storage(private val prefs: SharedPreferences) {
        // Null when nothing is stored under the key.
        operator fun get(key: String): String? = prefs.getString(key, null)

        // apply() updates memory at once and writes to disk in the background, so put returns
        // before the write lands and reports no failure.
        fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
    }
}

/**
 * Reads the encrypted state file that older versions wrote.
 */
object FileIo {
    fun open(context: Context, file: File) = EncryptionManager.getEncryptedFile(context, file)

    fun readBytes(file: EncryptionManager.EncryptedFile): ByteArray? = file.read()
}

/**
 * A moderate or severe result level.
 */
val InterpretationConfig.isElevatedResult: Boolean
    get() = resultsLevel == InterpretationConfig.ResultsLevel.MODERATE || resultsLevel == InterpretationConfig.ResultsLevel.SEVERE
