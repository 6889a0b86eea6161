/*
 * Holds a result set with its creation time and reads it back from JSON.
 */
package unnamed

import org.json.JSONObject

/**
 * A set of patch results and when they were made (epoch milliseconds).
 */
class UrineResult @JvmOverloads constructor(
    @JvmField val results: List<SymptomItem>,
    @JvmField val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Another name for results, returning the same list.
     */
    val items: List<SymptomItem> get() = results

    companion object {
        /** Reads {createdAt, patchResults: [SymptomItem.toJson()]}; no patchResults gives no items. */
        fun fromJson(json: JSONObject): UrineResult {
            val patchResults = json.optJSONArray("patchResults")
            // The range is empty when the array is missing, so the !! is reached only when the
            // array exists. A missing createdAt makes getLong throw.
            val items = (0 until (patchResults?.length() ?: 0)).map { SymptomItem.fromJson(patchResults!!.getJSONObject(it)) }
            return UrineResult(items, json.getLong("createdAt"))
        }
    }
}
