/*
 * Checks crypto wiring. After registerProviders, keysets made from HMAC-SHA256 and AES-CMAC
 * templates yield working Mac primitives. Two small types must also construct with fixed values.
 */
package unnamed

import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.Mac
import com.google.crypto.tink.mac.AesCmacKeyManager
import com.google.crypto.tink.mac.HmacKeyManager
import com.google.crypto.tink.proto.RegistryConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CryptoPiecesTest {
    @Test
    fun macProvidersAreRegistered() {
        // Runs before any keyset is generated, since Tink must have the key managers registered to
        // serve these templates.
        CryptoProviderInstaller.registerProviders()
        for (template in listOf(HmacKeyManager.hmacSha256Template(), AesCmacKeyManager.aes256CmacTemplate())) {
            val mac = KeysetHandle.generateNew(template).getPrimitive(Mac::class.java)
            val data = "dip".toByteArray()
            // Tink's verifyMac throws on a mismatch, so returning normally is the check.
            mac.verifyMac(mac.computeMac(data), data)
        }
    }

    @Test
    fun protobufAndOutputSpecPlaceholders() {
        // Passes as long as construction does not throw.
        GeneratedMessageInitializer<RegistryConfig>()
        val spec = NullOutputSpec()
        assertEquals(0, spec.version)
        assertFalse(spec.isEmpty)
        assertNull(spec.defaultParser)
    }
}
