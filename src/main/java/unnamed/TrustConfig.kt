package unnamed

import okhttp3.internal.tls.CertificateChainCleaner

/**
 * What a certificate pin check trusts the chain through: the platform's chain cleaner, when there
 * is one (okhttp's CertificatePinner keeps its own cleaner internal).
 */
class TrustConfig(val chainCleaner: CertificateChainCleaner? = null)
