/*
 * Saves and loads JSON objects and arrays as files under the app's files directory or a given
 * parent path, with optional encryption through EncryptionManager. Writes go from saveJson or
 * saveJsonInBackground through serialize to writeBytes, and reads go from readJson through
 * readFile to parsing by the first JSON token. Construction runs a one-time migration, guarded by
 * a flag in SessionInfo, that rewrites a fixed list of plain JSON files encrypted. readJson and
 * writeBytes are synchronized on the instance. Failures are logged and turned into null, false or
 * an empty path rather than thrown; the exception is serialize's error for non-JSON types.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.util.zip.GZIPOutputStream

class JsonFileStore(
    private val context: Context,
    private val preferences: SessionInfo
) {

    private val filesDirPath = context.filesDir.absolutePath
    /**
     * Pairs of folder and file name; an empty folder name means the files directory itself.
     */
    private val migrationFiles = listOf(
        "questionnaires" to "PCPQuestionnaire.json",
        "questionnaires" to "ELIGIBILITYQuestionnaire.json",
        "questionnaires" to "SYMPTOMSQuestionnaire.json",
        "" to "resultHistory.json"
    )

    init {
        // One-time migration: stored JSON objects are saved again encrypted
        if (preferences.getBoolean("ShouldMigrateJsons", true)) {
            // Each file is read without decryption, and only files that exist and hold a JSON
            // object are rewritten with shouldEncrypt true, while missing files, unreadable ones
            // and arrays are left as they are.
            migrationFiles.forEach { (folderName, fileName) ->
                readJson(folderName, fileName)
                    ?.let { it as? JSONObject }
                    ?.let { saveJson(it, folderName, fileName, true) }
            }

            // Cleared after one pass whatever each file's outcome, so a file that failed to
            // migrate is not tried again.
            preferences.setValue("ShouldMigrateJsons", false)
        }
    }

    fun deleteFile(folderName: String = "", fileName: String) {
        try {
            val location = "$filesDirPath${File.separator}$folderName"
            val file = File(location, fileName)
            // delete returns false for a missing file, so that case is silent rather than an
            // error.
            if (file.delete()) {
                AppLog.verbose("File $fileName deleted successfully")
            }
        } catch (e: Exception) {
            AppLog.error("error deleting a file: $fileName", error = e)
        }
    }

    fun canReadFile(folderName: String = "", fileName: String): Boolean {
        return try {
            val location = "$filesDirPath${File.separator}$folderName"
            val file = File(location, fileName)
            // False both for a missing file and for any exception while checking.
            file.canRead()
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun readJson(
        folderName: String = "",
        fileName: String,
        shouldEncrypt: Boolean = false,
        parentPath: String? = null,
    ): Any? {
        return try {
            // A bare name such as resultHistory becomes resultHistory.json, which also makes
            // readFile return raw bytes instead of deserializing an object.
            val entityFileName = fileName.withJsonExtension()
            readFile(
                folderName = folderName,
                fileName = entityFileName,
                shouldEncrypt = shouldEncrypt,
                parentPath = parentPath,
            )?.let {
                // The cast fails for an encrypted read that yields anything but a ByteArray; the
                // exception is caught below and null is returned.
                val json = (it as ByteArray).toString(Charsets.UTF_8)
                // nextValue only reveals the top-level type, and the text is then parsed in full;
                // a top-level string, number or literal gives null.
                when (JSONTokener(json).nextValue()) {
                    is JSONObject -> JSONObject(json)
                    is JSONArray -> JSONArray(json)
                    else -> null
                }
            }

        } catch (exception: Exception) {
            AppLog.error("error reading json entity from disk", error = exception)
            null
        }
    }

    fun saveJson(
        objectToSave: Any,
        folderName: String = "",
        fileName: String,
        shouldEncrypt: Boolean = false,
        parentPath: String? = null,
    ): String {
        // Returns the written file's absolute path, or an empty string when writing failed;
        // serialize runs outside writeBytes's try, so a non-JSON object throws to the caller.
        return writeBytes(
            bytes = objectToSave.serialize(),
            folderName = folderName,
            fileName = fileName.withJsonExtension(),
            shouldEncrypt = shouldEncrypt,
            parentPath = parentPath,
        )
    }

    /**
     * Names already ending in .json are kept, so callers may pass either form.
     */
    private fun String.withJsonExtension(): String = if (endsWith(".json")) this else "$this.json"


    fun deleteFolder(folderName: String) {
        try {
            val location = "$filesDirPath${File.separator}$folderName"
            val file = File(location)
            // Removes the folder together with all its contents.
            file.deleteRecursively()
        } catch (e: Exception) {
            AppLog.error("error deleting a folder : $folderName", error = e)
        }
    }

    fun compressFile(folderPath: String, fileName: String): String? {
        return try {
            val finalFileName = fileName.withJsonExtension()
            // The source is the .json file in folderPath; the archive is written next to it as
            // name.json.gz, and the source file is kept.
            val sourcePlainFile = File(folderPath, finalFileName)
            val destinationGzFile = File(folderPath, "$finalFileName.gz")

            FileInputStream(sourcePlainFile).use { input ->
                FileOutputStream(destinationGzFile).use { output ->
                    GZIPOutputStream(output).use { gzipOutput ->
                        gzipOutput.write(input.readBytes())
                    }
                }
            }
            // Returns the archive's absolute path, or null after logging on any failure.
            destinationGzFile.absolutePath
        } catch (e: Exception) {
            Monitor.e(Logs.ErrorCompressingFile(
                fileName,
                folderPath,
                e.message.toString()
            ))
            null
        }
    }

    fun readFile(
        folderName: String,
        fileName: String,
        shouldEncrypt: Boolean,
        parentPath: String?,
    ): Any? {
        return try {
            // A parentPath replaces the files directory and folderName entirely, and folderName
            // then only appears in logs.
            val location = parentPath ?: "$filesDirPath${File.separator}$folderName"
            val file = File(location, fileName)
            // A missing or unreadable file returns null without reaching the error monitor.
            if (!file.canRead()) {
                AppLog.info("file doesn't exists: $fileName, return null")
                return null
            }
            if (shouldEncrypt) {
                // Decryption is delegated, and readJson expects a ByteArray from this path.
                return EncryptionManager.readEncrypted(
                    encryptedFile = EncryptionManager.getEncryptedFile(
                        context = context,
                        file = file,
                    )
                )
            } else {
                // The extension picks the format: .json files are returned as raw bytes, and any
                // other name is read with Java object deserialization.
                return if (fileName.endsWith(".json")) {
                    FileInputStream(file).use { inputStreamFromFile ->
                        inputStreamFromFile.readBytes()
                    }
                } else {
                    FileInputStream(file).use { input ->
                        ObjectInputStream(input).use { it.readObject() }
                    }
                }
            }
        } catch (ex: Exception) {
            Monitor.e(Logs.ErrorReadingFileFromDisk(
                fileName,
                folderName,
                shouldEncrypt,
                ex.message.toString()
            ))
            null
        }
    }

    @Synchronized
    private fun writeBytes(
        bytes: ByteArray,
        folderName: String,
        fileName: String,
        shouldEncrypt: Boolean,
        parentPath: String?,
    ): String {
        return try {
            // Uses the same location rule as readFile, so a file written with a given folder or
            // parentPath is read back from the same place.
            val path = parentPath ?: "$filesDirPath${File.separator}$folderName"
            val folder = File(path)
            if (!folder.exists()) {
                // Creates missing parent folders as well; if this fails, the later write throws
                // and is logged below.
                folder.mkdirs()
            }
            val file = File(folder.absolutePath, fileName)
            if (shouldEncrypt) {
                // An encryption failure is logged here and, like the errors outside this block,
                // gives an empty string instead of the file path.
                try {
                    val encryptedFile = EncryptionManager.getEncryptedFile(context, file)
                    if (file.exists()) {
                        // The existing file is removed first so the encrypted write replaces it
                        // rather than meeting an existing file.
                        file.delete()
                    }
                    encryptedFile.write(bytes)
                } catch (ex: Exception) {
                    Monitor.e(Logs.ErrorSavingFileToDisk(
                        fileName,
                        folderName,
                        shouldEncrypt,
                        "cant read encryption: ${ex.message}"
                    ))
                    return ""
                }
            } else {
                // Creates or overwrites the file.
                file.writeBytes(bytes)
            }
            // The path is returned for both plain and encrypted writes.
            file.absolutePath
        } catch (e: Exception) {
            Monitor.e(Logs.ErrorSavingFileToDisk(
                fileName,
                folderName,
                shouldEncrypt,
                e.message.toString()
            ))
            ""
        }
    }

    fun saveJsonInBackground(
        objectToSave: Any,
        folderName: String,
        fileName: String,
        shouldEncrypt: Boolean
    ) {
        AppScopes.scope.launch {
            // Serialization runs in AppScopes.scope's own context and only the write moves to the
            // IO dispatcher; the write's path or empty-string result is discarded.
            val serialize = objectToSave.serialize()
            withContext(Dispatchers.IO) {
                writeBytes(
                    bytes = serialize,
                    folderName = folderName,
                    fileName = fileName.withJsonExtension(),
                    shouldEncrypt = shouldEncrypt,
                    parentPath = null
                )
            }
        }
    }

    /**
     * Converts with toString and Kotlin's default UTF-8 encoding, matching the UTF-8 decoding in
     * readJson; any other type throws IllegalArgumentException.
     */
    fun Any.serialize() = when (this) {
        is JSONObject -> this.toString().toByteArray()
        is JSONArray -> this.toString().toByteArray()
        else -> throw IllegalArgumentException("Cannot serialize object of type ${javaClass.simpleName}")
    }
}
