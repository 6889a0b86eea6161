/*
 * Reads a stored diagnosis from JSON into a plain object, parsing pharmacy and delivery places
 * alike and leaving each optional field null when its key is missing.
 */
package unnamed

import io.healthy.urine.core.OrderDiagnosisResponse.Stage
import io.healthy.urine.core.OrderDiagnosisResponse.Status
import org.json.JSONObject

/**
 * The diagnosis as older versions stored it: plain JSON with the pharmacy's coordinates apart.
 */
class OrderDiagnosisDto(
    val status: Status,
    val orderStatus: Stage?,
    val createdAt: Long?,
    val pharmacy: Place?,
    val delivery: Place?,
    val tags: Array<String>?,
) {
    class Place(
        val id: String?,
        val name: String?,
        val street: String?,
        val city: String?,
        val zip: String?,
        val phone: String?,
        val latitude: Double?,
        val longitude: Double?,
    )

    companion object {
        private fun JSONObject.text(key: String) = AppUtils.optStringOrNull(this, key)

        /**
         * A missing object gives a null place; a coordinate key whose value cannot be read as a
         * number makes getDouble throw JSONException.
         */
        private fun JSONObject.place(key: String) = optJSONObject(key)?.run {
            Place(text("id"), text("name"), text("street"), text("city"), text("zip"), text("phone"),
                if (has("latitude")) getDouble("latitude") else null,
                if (has("longitude")) getDouble("longitude") else null)
        }

        fun fromJson(json: JSONObject): OrderDiagnosisDto? {
            // Without a status string there is no diagnosis; a status or orderStatus naming no
            // enum constant makes valueOf throw IllegalArgumentException.
            val status = json.text("status") ?: return null
            return OrderDiagnosisDto(
                Status.valueOf(status),
                json.text("orderStatus")?.let { Stage.valueOf(it) },
                if (json.has("createdAt")) json.getLong("createdAt") else null,
                json.place("pharmacy"),
                json.place("delivery"),
                json.optJSONArray("tags")?.let { tags -> Array(tags.length()) { tags.getString(it) } },
            )
        }
    }
}
