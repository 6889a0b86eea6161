/*
 * Tests platform and library glue. Certificate chains are cleaned through a trust manager and its
 * `X509TrustManagerExtensions`, and the pin check picks which chain to read. `IdToken` and a
 * SafeParcel vision object are read back from parcels. Custom Tabs session tokens are compared by
 * binder and pending intent. The data-binding mapper's dependency list is also checked. Every test
 * builds its own objects; the only shared value is the parsed certificate.
 */
package unnamed

import android.app.PendingIntent
import android.content.Intent
import android.net.http.X509TrustManagerExtensions
import android.os.Binder
import android.os.Parcel
import android.support.customtabs.ICustomTabsCallback
import com.google.android.gms.auth.api.credentials.IdToken
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.android.gms.internal.vision.zzam
import io.healthy.dip.DataBinderMapperImpl
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlatformPiecesTest {
    /** Trusts a chain by answering it with [trusted], or rejects it when that is null. */
    class HostTrustManager(private val trusted: List<X509Certificate>?) : X509TrustManager {
        /**
         * The two-argument checks accept everything, so only the host-aware form decides the
         * outcome.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        // The host-aware check that X509TrustManagerExtensions calls.
        fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, host: String): List<X509Certificate> =
            trusted ?: throw CertificateException("untrusted $host")
    }

    /**
     * A fixed certificate parsed from PEM; it serves only as an identity to compare lists by, and
     * its contents play no part.
     */
    private val cert = CertificateFactory.getInstance("X.509").generateCertificate(
        """
        -----BEGIN CERTIFICATE-----
        MIIBbjCCARWgAwIBAgIUBNvt/EyX6ar4z9t07h9hL/K51nMwCgYIKoZIzj0EAwIw
        DDEKMAgGA1UEAwwBdDAgFw0yNjEyMTUxNjAzMjhaGA8yMTI2MTEyMTE2MDMyOFow
        DDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJ+Hh7FgQTko
        QnAeMK15z6ZNqRasq2Z9KQmBfSrmeYFd7Pw2cbkJIb04aXxaqGQlHeAlUQHMBBaf
        cqlvruwn+W+jUzBRMB0GA1UdDgQWBBSw9GEXC0tvL4YsppUtYvcsllg8ojAfBgNV
        HSMEGDAWgBSw9GEXC0tvL4YsppUtYvcsllg8ojAPBgNVHRMBAf8EBTADAQH/MAoG
        CCqGSM49BAMCA0cAMEQCIB077ynQ+OsYy+W3yPT9kUyKrHquxi6pinuFow/1eB4V
        AiAaZZkKFIyMOsO27BpRYnFbX2gJlNcV7wmQBpn5YwUxqQ==
        -----END CERTIFICATE-----
        """.trimIndent().byteInputStream()
    ) as X509Certificate

    /**
     * Gives the cleaner the same trust manager twice, once directly and once wrapped by the
     * platform extensions that route to its host-aware check.
     */
    private fun cleaner(trusted: List<X509Certificate>?) =
        HostTrustManager(trusted).let { TrustManagerCleaner(it, X509TrustManagerExtensions(it)) }

    @Test
    fun certificateChainIsCleanedByTheTrustManager() {
        // The cleaned chain is whatever the trust manager returns, here two copies, not the single
        // certificate passed in.
        assertEquals(listOf(cert, cert), cleaner(listOf(cert, cert)).clean(listOf(cert), "example.com"))
        try {
            // A null answer makes the host-aware check throw `CertificateException`, which the
            // cleaner turns into `SSLPeerUnverifiedException` with the original as cause.
            cleaner(null).clean(listOf(cert), "example.com")
            throw AssertionError("an untrusted chain must throw")
        } catch (e: SSLPeerUnverifiedException) {
            assertTrue(e.cause is CertificateException)
        }
        // The pin check reads the cleaned chain when a cleaner is set, the given one otherwise.
        assertEquals(listOf(cert, cert), CertificateListProvider(TrustConfig(cleaner(listOf(cert, cert))), listOf(cert), "example.com").provide())
        // Without a cleaner the provider returns the given chain as is.
        assertEquals(listOf(cert), CertificateListProvider(TrustConfig(), listOf(cert), "example.com").provide())
    }

    /**
     * Writes through the lambda, then rewinds to position 0 so the creator reads from the start.
     */
    private fun parcelOf(write: (Parcel) -> Unit) = Parcel.obtain().apply { write(this); setDataPosition(0) }

    @Test
    fun idTokenAndVisionParcelsAreReadBack() {
        val token = IdToken("https://accounts.google.com", "token-1")
        // The creator must rebuild an equal token from what `writeToParcel` wrote.
        assertEquals(token, IdTokenCreator().createFromParcel(parcelOf { token.writeToParcel(it, 0) }))

        // A hand-written SafeParcel object with string fields 1 and 2; the creator keeps field 2
        // as `value` and skips field 1.
        val vision = StringParcelCreator().createFromParcel(parcelOf {
            val start = SafeParcelWriter.beginObjectHeader(it)
            SafeParcelWriter.writeString(it, 1, "skipped", false)
            SafeParcelWriter.writeString(it, 2, "read", false)
            // Writes the object's total size into the header, which lets a reader know where the
            // object ends.
            SafeParcelWriter.finishObjectHeader(it, start)
        }) as zzam
        assertEquals("read", vision.value)
    }

    @Test
    fun customTabsTokensAreEqualByBinder() {
        val binder = Binder()
        // Two tokens over one binder are equal and hash alike.
        val token = CustomTabsSessionToken(ICustomTabsCallback.Stub.asInterface(binder), null)
        val sameBinder = CustomTabsSessionToken(ICustomTabsCallback.Stub.asInterface(binder), null)
        assertEquals(token, sameBinder)
        assertEquals(token.hashCode(), sameBinder.hashCode())
        // A token over a different binder is a different session.
        assertNotEquals(token, CustomTabsSessionToken(ICustomTabsCallback.Stub.asInterface(Binder()), null))
        // Made immutable because newer platform levels refuse pending intents without a mutability
        // flag.
        val intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Same binder but a pending intent on one side: the tokens must still differ.
        assertNotEquals(token, CustomTabsSessionToken(ICustomTabsCallback.Stub.asInterface(binder), intent))
    }

    @Test
    fun dataBindingMapperDependsOnTheBaseAdapters() {
        // Exactly one dependency is reported, the base-adapters mapper, compared by class.
        val dependencies = DataBinderMapperImpl().collectDependencies()
        assertEquals(listOf(androidx.databinding.library.baseAdapters.DataBinderMapperImpl::class.java), dependencies.map { it.javaClass })
    }
}
