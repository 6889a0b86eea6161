package io.healthy.urine.core

import okhttp3.HttpUrl
import unnamed.requestBody

/**
 * HttpRequest in the form Server builds it: a GET carries its values in the url, a POST sends the
 * raw payload, else the body string, else the fields as JSON. The session token, when set, goes in
 * the Authorization header.
 */
fun HttpRequest(
    method: HttpRequest.HttpMethod,
    url: HttpUrl,
    fields: Map<String, Any?>,
    body: String?,
    payload: ByteArray?,
    sessionToken: String?,
    timeoutMillis: Long,
): HttpRequest = HttpRequest(
    method,
    if (method == HttpRequest.HttpMethod.POST) requestBody(fields, body, payload) else null,
    sessionToken?.let { mapOf("Authorization" to "Bearer $it") } ?: mapOf(),
    url.toString(),
    payload,
    null,
    timeoutMillis,
)
