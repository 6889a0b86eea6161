/*
 * Exercises the JSON file store under the app's files directory: plain and encrypted save and
 * read, gzip compression and deletion. It also covers background saving, failure on an unusable
 * key, and a one-time migration of named files to encrypted form. The migration is driven by a
 * SessionInfo flag that the store reads when it is constructed, so the flag must be set first.
 */
package unnamed

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class JsonFileStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = SessionInfo(context)

    @Test
    fun savesReadsDeletesAndCompresses() {
        val store = JsonFileStore(context, preferences)
        // saveJson returns the written file's path, used below to find its folder.
        val path = store.saveJson(JSONObject().put("a", 1), "folder", "plain")
        // Names are accepted with or without the .json ending, as the reads in these tests use
        // both.
        assertEquals(1, (store.readJson("folder", "plain.json") as JSONObject).getInt("a"))

        store.saveJson(JSONArray().put("secret"), "folder", "hidden", shouldEncrypt = true)
        // The encrypted bytes on disk must not contain the plaintext.
        assertFalse(File(context.filesDir, "folder/hidden.json").readText().contains("secret"))
        assertEquals("secret", (store.readJson("folder", "hidden", shouldEncrypt = true) as JSONArray).getString(0))

        // Compresses the plain file in that folder and returns the .gz path, whose content is the
        // compact JSON text.
        val gz = store.compressFile(File(path).parent!!, "plain")!!
        assertEquals("{\"a\":1}", GZIPInputStream(File(gz).inputStream()).readBytes().decodeToString())

        store.deleteFile("folder", "plain.json")
        assertNull(store.readJson("folder", "plain"))
    }

    @Test
    fun anEncryptedSaveThatFailsIsReportedAsFailed() {
        // A key the cipher cannot take, as a broken key store gives.
        context.getSharedPreferences("file_encryption", Context.MODE_PRIVATE).edit()
            .putString("key", Base64.encodeToString(ByteArray(5), Base64.NO_WRAP)).commit()
        // The failed encrypted save gives an empty result in place of a path instead of throwing.
        assertEquals("", JsonFileStore(context, preferences).saveJson(JSONObject().put("a", 1), "folder", "broken", shouldEncrypt = true))
    }

    @Test
    fun savesInTheBackground() {
        val store = JsonFileStore(context, preferences)
        // An empty folder places the file directly in filesDir.
        store.saveJsonInBackground(JSONObject().put("b", 2), "", "later", false)
        ShadowLooper.idleMainLooper()
        val file = File(context.filesDir, "later.json")
        val deadline = System.currentTimeMillis() + 5000
        // The write runs off the main thread, so the test polls up to five seconds for the file
        // before reading it.
        while (!file.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2, (store.readJson(fileName = "later") as JSONObject).getInt("b"))
    }

    @Test
    fun migratesTheNamedFilesToEncryptedFormOnce() {
        File(context.filesDir, "questionnaires").mkdirs()
        File(context.filesDir, "questionnaires/PCPQuestionnaire.json").writeText("{\"q\":1}")
        // As on the first start of a version with the migration; the app's own start has run it.
        preferences.setValue("ShouldMigrateJsons", true)
        // Building the store reads the flag and moves the listed file to encrypted form.
        val store = JsonFileStore(context, preferences)
        // A plain read now finds no usable JSON.
        assertTrue(store.readJson("questionnaires", "PCPQuestionnaire.json") == null)
        assertEquals(1, (store.readJson("questionnaires", "PCPQuestionnaire.json", shouldEncrypt = true) as JSONObject).getInt("q"))
        // The default is true, so reading false proves the flag was written back and the migration
        // will not run again.
        assertFalse(preferences.getBoolean("ShouldMigrateJsons", true))
    }
}
