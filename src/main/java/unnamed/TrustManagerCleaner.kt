/*
 * Gives OkHttp a certificate chain cleaner that asks the platform's X509TrustManagerExtensions to
 * validate the server chain for a hostname. It returns the chain that the platform builds up to a
 * trusted root.
 */
package unnamed

import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.CertificateChainCleaner

/**
 * A certificate chain cleaner that uses [X509TrustManagerExtensions] to figure out which root certificates to trust.
 */
class TrustManagerCleaner(
    val trustManager: X509TrustManager,
    val extensions: X509TrustManagerExtensions
) : CertificateChainCleaner() {
    @Throws(SSLPeerUnverifiedException::class)
    override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
        try {
            @Suppress("UNCHECKED_CAST")
            val certificates = (chain as List<X509Certificate>).toTypedArray()
            // Returns the verified chain, with the auth type fixed to RSA.
            return extensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (ce: CertificateException) {
            // The exception is wrapped with the original as its cause, because OkHttp expects
            // SSLPeerUnverifiedException from clean.
            val exception = SSLPeerUnverifiedException(ce.message)
            exception.initCause(ce)
            throw exception
        }
    }

    /**
     * Equality and the hash code both depend only on the identity of trustManager and ignore
     * extensions.
     */
    override fun equals(other: Any?) = other is TrustManagerCleaner && (other.trustManager === trustManager)

    override fun hashCode() = System.identityHashCode(trustManager)

}
