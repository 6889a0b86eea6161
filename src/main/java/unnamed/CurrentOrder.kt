/*
 * Holds one order and its status, and converts it to and from JSON. It also converts an order's
 * per-chat server decisions to and from a JSON object keyed by chat name. In both cases, each
 * toJson writes the keys that its fromJson reads.
 */
package unnamed

import org.json.JSONObject

/**
 * The order the app is testing for. Stored in orders.json by OrderStore.
 */
class CurrentOrder @JvmOverloads constructor(
    @JvmField var orderId: String?,
    var partnerOrderId: String? = null,
    var timestamp: Long = 0L,
    var status: ExamStatus? = null,
    var orderType: String? = null,
    var source: String? = null,
) {
    val id: String? get() = orderId

    enum class ExamStatus {
        PENDING, PENDING_ELIGIBILITY, ELIGIBILITY, TESTING, BOUNDARY_CONDITION, CLIENT_TIMEOUT,
        CLIENT_PENDING_PCP, AFTER_PCP, PENDING_PCP_REVIEW, PCP_FAILED, PENDING_DIAGNOSIS, HAS_RESULTS,
        USED_KIT, DRY_STICK, FLOW_MISMATCH, ALGO_ERROR, DEVICE_ISSUE, HOLD_COLLECTION,
        BIOMETRIC_VERIFICATION, USER_VERIFICATION, MANUAL_REVIEW, DENIED, POST_COLLECTION_VALIDATION;

        /**
         * The API string is just the constant's name, for example "HAS_RESULTS".
         */
        fun toApiString() = name
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out; status is
     * stored by its name.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("orderId", orderId)
        .put("partnerOrderId", partnerOrderId)
        .put("timestamp", timestamp)
        .put("status", status?.name)
        .put("orderType", orderType)
        .put("source", source)

    companion object {
        // Callable from Java as CurrentOrder.fromJson. optLong reads a missing timestamp as 0, and
        // a status name that matches no constant makes valueOf throw IllegalArgumentException.
        @JvmStatic
        fun fromJson(json: JSONObject) = CurrentOrder(
            AppUtils.optStringOrNull(json, "orderId"),
            AppUtils.optStringOrNull(json, "partnerOrderId"),
            json.optLong("timestamp"),
            AppUtils.optStringOrNull(json, "status")?.let { ExamStatus.valueOf(it) },
            AppUtils.optStringOrNull(json, "orderType"),
            AppUtils.optStringOrNull(json, "source"),
        )
    }
}

/**
 * Reads and writes the chat dependencies of an order: what the server decided for the
 * instruction, analysis (eligibility) and symptoms chats.
 */
class ChatDependenciesFactory {
    enum class ChatDependencyKey { INSTRUCTION, ANALYSIS, SYMPTOMS }

    sealed class ChatDependencyValue {
        data class Instruction(val value: String) : ChatDependencyValue()
        data class Eligibility(val eligible: Boolean) : ChatDependencyValue()
        data class Symptoms(val value: String) : ChatDependencyValue()
    }

    /**
     * Each key is read only if present. {"INSTRUCTION":"x","ANALYSIS":true} gives Instruction("x")
     * and Eligibility(true) with no SYMPTOMS entry. getBoolean throws JSONException when ANALYSIS
     * is not a boolean or "true"/"false".
     */
    fun fromJson(json: JSONObject): Map<ChatDependencyKey, ChatDependencyValue> = buildMap {
        json.optString(ChatDependencyKey.INSTRUCTION.name, null)?.let { put(ChatDependencyKey.INSTRUCTION, ChatDependencyValue.Instruction(it)) }
        if (json.has(ChatDependencyKey.ANALYSIS.name)) put(ChatDependencyKey.ANALYSIS, ChatDependencyValue.Eligibility(json.getBoolean(ChatDependencyKey.ANALYSIS.name)))
        json.optString(ChatDependencyKey.SYMPTOMS.name, null)?.let { put(ChatDependencyKey.SYMPTOMS, ChatDependencyValue.Symptoms(it)) }
    }

    /**
     * Writes each entry under its key's name, with the value as its raw string or boolean, which
     * is the shape fromJson reads back.
     */
    fun toJson(dependencies: Map<ChatDependencyKey, ChatDependencyValue>): JSONObject = JSONObject().apply {
        dependencies.forEach { (key, value) ->
            put(key.name, when (value) {
                is ChatDependencyValue.Instruction -> value.value
                is ChatDependencyValue.Eligibility -> value.eligible
                is ChatDependencyValue.Symptoms -> value.value
            })
        }
    }
}
