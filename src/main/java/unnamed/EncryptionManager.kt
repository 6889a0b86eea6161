/*
 * Encrypts files with AES-GCM under one app-wide key. getEncryptedFile pairs a file with the key,
 * write seals bytes into the file and read opens them again.
 */
package unnamed

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts files with AES-GCM (a random 12-byte IV before the ciphertext). The key is made once
 * and kept in the app's private preferences, standing in for the device keystore.
 */
object EncryptionManager {
    class EncryptedFile(val file: File, private val key: SecretKey) {
        fun write(bytes: ByteArray) {
            // Each write gets a fresh random IV, since GCM must never reuse one with the same key.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            }
            // The file holds the IV, then the ciphertext with the 16-byte tag that doFinal
            // appends, so 100 bytes in give a 128-byte file.
            file.writeBytes(iv + cipher.doFinal(bytes))
        }

        fun read(): ByteArray {
            val data = file.readBytes()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
            }
            // doFinal checks the tag and throws AEADBadTagException if the data or the key doesn't
            // match.
            return cipher.doFinal(data, 12, data.size - 12)
        }
    }

    fun getEncryptedFile(context: Context, file: File) = EncryptedFile(file, key(context))

    fun readEncrypted(encryptedFile: EncryptedFile): ByteArray = encryptedFile.read()

    @Synchronized
    private fun key(context: Context): SecretKey {
        val prefs = context.getSharedPreferences("file_encryption", Context.MODE_PRIVATE)
        val stored = prefs.getString("key", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        val bytes = stored ?: KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded.also {
            prefs.edit().putString("key", Base64.encodeToString(it, Base64.NO_WRAP)).commit()
        }
        return SecretKeySpec(bytes, "AES")
    }
}
