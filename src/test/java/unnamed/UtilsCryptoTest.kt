/*
 * Checks the byte and Poly1305 helpers of Utils against fixed expected values, including the
 * errors for a wrong-sized key and odd-length hex.
 */
package unnamed

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsCryptoTest {
    @Test
    fun poly1305MatchesTheRfcVectors() {
        // RFC 8439 §2.5.2
        val key = Utils.hexToBytes("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b")
        val tag = Utils.poly1305Mac(key, "Cryptographic Forum Research Group".toByteArray())
        assertEquals("a8061dc1305136c6c22b8baf0c0127a9", Utils.bytesToHex(tag))
        // RFC 8439 A.3 vector 6: the final reduction carries over 2^130 - 5.
        val key6 = Utils.hexToBytes("02" + "00".repeat(15) + "00".repeat(16))
        assertEquals("03" + "00".repeat(15), Utils.bytesToHex(Utils.poly1305Mac(key6, Utils.hexToBytes("ff".repeat(16)))))
        // A 31-byte key is refused, because a Poly1305 key is 32 bytes.
        assertThrows(IllegalArgumentException::class.java) { Utils.poly1305Mac(ByteArray(31), ByteArray(0)) }
    }

    @Test
    fun byteHelpersComputeKnownValues() {
        assertEquals("0fa0", Utils.bytesToHex(byteArrayOf(0x0f, 0xa0.toByte())))
        assertArrayEquals(byteArrayOf(0x0a, 0xff.toByte()), Utils.hexToBytes("0aFF"))
        // Three hex digits cannot form whole bytes.
        assertThrows(IllegalArgumentException::class.java) { Utils.hexToBytes("abc") }
        // Bytewise: 1^2 = 3, 2^3 = 1.
        assertArrayEquals(byteArrayOf(3, 1), Utils.xorArrays(byteArrayOf(1, 2), byteArrayOf(2, 3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), Utils.concat(byteArrayOf(1), byteArrayOf(), byteArrayOf(2, 3)))
        val out = ByteBuffer.allocate(2)
        // XORs the first 2 bytes of both buffers into out: 1^1 = 0, 1^0 = 1.
        Utils.xorInto(out, ByteBuffer.wrap(byteArrayOf(1, 1)), ByteBuffer.wrap(byteArrayOf(1, 0)), 2)
        assertArrayEquals(byteArrayOf(0, 1), out.array())
        assertTrue(Utils.constantTimeEquals(byteArrayOf(1, 2), byteArrayOf(1, 2)))
        assertFalse(Utils.constantTimeEquals(byteArrayOf(1, 2), byteArrayOf(1, 3)))
        // Little-endian 01 00 00 80 is 0x80000001 = 2147483649, positive as a Long where an Int
        // would wrap negative.
        assertEquals(2147483649L, Utils.readUnsignedIntLE(byteArrayOf(1, 0, 0, 0x80.toByte()), 0))
    }
}
