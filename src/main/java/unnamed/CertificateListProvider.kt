/*
 * Returns the certificate chain for a host as X509 certificates, letting the trust config's chain
 * cleaner rewrite it first when one is set; each entry is cast, so a non-X509 certificate throws
 * ClassCastException.
 */
package unnamed

import java.security.cert.Certificate
import java.security.cert.X509Certificate

class CertificateListProvider(
    private val trustConfig: TrustConfig,
    private val certificates: List<Certificate>,
    private val host: String
) : ValueProvider<List<X509Certificate>> {
    override fun provide() = (trustConfig.chainCleaner?.clean(certificates, host) ?: certificates)
        .map { it as X509Certificate }
}
