/*
 * Builds the OkHttp side of server calls and a few helpers around them. A POST body comes from
 * payload bytes, a raw string or a field map, and toJson converts the map to kotlinx JSON.
 * toOkHttpRequest copies an HttpRequest's url, headers and body into an OkHttp Request tagged with
 * that HttpRequest. readBody drains and closes a response, and log records a call's outcome.
 */
package unnamed

import io.healthy.urine.core.HttpRequest
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.Model
import io.healthy.urine.model.json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Leaves out the fields that have no value, so they are not sent as null.
 */
fun prepareFields(fields: Map<String, Any?>): Map<String, Any?> = fields.filterValues { it != null }

/**
 * Falls back to the class's simple name when there is no message, so an IOException thrown without
 * text yields "IOException".
 */
fun errorMessage(e: Exception): String = e.message ?: e.javaClass.simpleName

/**
 * The body text; reading it closes the response.
 */
fun readBody(response: Response): String = response.use { it.body?.string().orEmpty() }

/**
 * The body of a POST: the payload bytes, else the body string, else the fields as a JSON object.
 */
fun requestBody(fields: Map<String, Any?>, body: String?, payload: ByteArray?): RequestBody = when {
    // Payload wins over body, and both win over fields. Only when both are null are the fields
    // sent, and they are not filtered here, so {"a": 1, "b": null} goes out as {"a":1,"b":null}.
    payload != null -> payload.toRequestBody("application/octet-stream".toMediaType())
    body != null -> body.toRequestBody(JSON_TYPE.toMediaType())
    else -> toJson(fields).toString().toRequestBody(JSON_TYPE.toMediaType())
}

/**
 * The OkHttp form of a request: its url, its headers and, for a POST, its body. The request itself
 * is the tag, so NetworkService can apply its timeout.
 */
fun toOkHttpRequest(request: HttpRequest, model: Model): Request {
    val builder = Request.Builder().url(request.url).tag(HttpRequest::class.java, request)
    request.headers.forEach { (name, value) -> builder.header(name, value.toString()) }
    // Only POST gets a body; any other method leaves the builder's default GET.
    if (request.method == HttpRequest.HttpMethod.POST) builder.post(request.body)
    return builder.build()
}

private const val JSON_TYPE = "application/json; charset=utf-8"

/**
 * Recurses through maps, collections and arrays, and map keys become strings. JsonElement is
 * checked first, so it passes through unchanged. org.json values are re-parsed from their text,
 * and anything else is sent as its toString.
 */
private fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to toJson(item) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    is Array<*> -> JsonArray(value.map(::toJson))
    is JSONObject, is JSONArray -> json.parseToJsonElement(value.toString())
    else -> JsonPrimitive(value.toString())
}

/**
 * Writes the outcome of a call to the app log under the call's name.
 */
fun NetworkService.ServiceResponse<*>.log(label: String) {
    if (this is NetworkService.ServiceResponse.SuccessResponse) {
        AppLog.info("$label succeeded")
    } else {
        AppLog.warn("$label failed: $this")
    }
}
