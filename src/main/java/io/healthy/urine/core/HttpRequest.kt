package io.healthy.urine.core

import okhttp3.HttpUrl

/**
 * One call as Server builds it: a GET carries its values in the url, a POST sends the raw payload,
 * else the body string, else the fields as JSON. The session token, when set, goes in a header.
 */
class HttpRequest(
    val method: HttpMethod,
    val url: HttpUrl,
    val fields: Map<String, Any?>,
    val body: String?,
    val payload: ByteArray?,
    val sessionToken: String?,
    val timeoutMillis: Long,
) {
    enum class HttpMethod { GET, POST }
}
