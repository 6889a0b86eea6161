/*
 * Keeps the current exam order, its chat dependencies and the last success and failure times,
 * loaded from orders.json at construction and saved back after each status update. updateStatus
 * ignores repeats, applies per-status side effects such as preference flags and timestamps, stores
 * the status, then persists. Most flag writes are posted to the main looper, so they run later
 * rather than inside the call.
 */
package unnamed

import android.os.Handler
import android.os.Looper

import io.healthy.urine.model.Model

import org.json.JSONException
import org.json.JSONObject

import unnamed.ChatDependenciesFactory.ChatDependencyKey
import unnamed.ChatDependenciesFactory.ChatDependencyValue
import unnamed.CurrentOrder.ExamStatus

class OrderStore(
    val model: Model,
    val analytics: Analytics,
    val serializer: JsonFileStore,
    val preferences: SessionInfo,
    val chatDependenciesFactory: ChatDependenciesFactory
) {

    var chatDependencies: Map<ChatDependencyKey, ChatDependencyValue> = emptyMap()
    val handler = Handler(Looper.getMainLooper())
    var currentOrder: CurrentOrder? = null
    /**
     * Epoch milliseconds; null means none is recorded, which isLastSuccessful treats as 0.
     */
    var successTimestamp: Long? = null
    var failureTimestamp: Long? = null

    /**
     * Any exception while reading, such as a non-object root or a malformed field, is logged;
     * fields already set keep their loaded values and the rest stay at defaults.
     */
    init {
        if (serializer.canReadFile(fileName = "orders.json")) {
            try {
                (serializer.readJson(fileName = "orders.json") as JSONObject).apply {
                    if (has("currentOrderData")) currentOrder = CurrentOrder.fromJson(getJSONObject("currentOrderData"))
                    if (has("chatDependencies")) chatDependencies = chatDependenciesFactory.fromJson(getJSONObject("chatDependencies"))
                    if (has("successfulOrderTimestamp")) successTimestamp = getLong("successfulOrderTimestamp")
                    if (has("failedOrderTimestamp")) failureTimestamp = getLong("failedOrderTimestamp")
                }
            } catch (exc: Exception) {
                // A failed load keeps the defaults; log it and continue
                AppLog.error("Failed to deserialize the order class", error = exc)
            }
        } else {
            // "order_cache_v%s".format(0) gives "order_cache_v0"; when orders.json cannot be read,
            // that folder is removed and an empty snapshot is written.
            serializer.deleteFolder(
                "order_cache_v%s".format(
                    0
                )
            )  // clear the old order cache folder
            persist()
        }
        currentOrder?.let { order ->
            analytics.trackOrder(
                order.orderId,
                order.orderType,
                order.source
            )
        }
    }

    fun updateStatus(status: ExamStatus) {
        // A repeated status does nothing, so timestamps and flags are not touched twice; with no
        // order nothing happens at all.
        if (currentOrder == null || currentOrder!!.status == status)
            return

        when (status) {
            ExamStatus.HOLD_COLLECTION,
            ExamStatus.BIOMETRIC_VERIFICATION,
            ExamStatus.USER_VERIFICATION,
            ExamStatus.CLIENT_TIMEOUT,
            ExamStatus.MANUAL_REVIEW,
            ExamStatus.DENIED -> {
                    // The flag write is posted to the main thread, but the failure time is set at
                    // once, before persist runs.
                    handler.post(Runnable { preferences.setValue(CHAT_DEPENDENCY_PREF, false) })
                    failureTimestamp = System.currentTimeMillis()
            }
            ExamStatus.PCP_FAILED -> handler.post(Runnable { preferences.setValue(PCP_VERIFICATION_PREF, false) })
            ExamStatus.POST_COLLECTION_VALIDATION ->
                handler.post(Runnable { preferences.setValue(COMPLETED_QUESTIONNAIRE_PREF, false) })
            ExamStatus.DEVICE_ISSUE, ExamStatus.TESTING -> markSuccess()
            ExamStatus.PENDING_PCP_REVIEW -> {
                markSuccess()
                // These two writes run directly on the calling thread, unlike the posted ones.
                preferences.setValue("pcpConfirmationStatus", "PENDING")
                preferences.setValue("lastResultsOrderId", currentOrder?.orderId)
            }
            ExamStatus.PENDING -> throw IllegalStateException("Someone processed order with deprecated status: ${currentOrder?.status}")
            ExamStatus.PENDING_ELIGIBILITY -> {
                if (currentOrder?.status != ExamStatus.PENDING_ELIGIBILITY) {
                    markSuccess() // only mark last successful order if this is our first eligibility status
                }
            }
            else -> {}
        }

        // With current CLIENT_TIMEOUT and incoming BOUNDARY_CONDITION, the status stays
        // CLIENT_TIMEOUT, yet the file is still rewritten and the log line printed.
        if (status != ExamStatus.BOUNDARY_CONDITION || currentOrder?.status != ExamStatus.CLIENT_TIMEOUT) { // BOUNDARY_CONDITION status should not overwrite a current status of CLIENT_TIMEOUT
            currentOrder?.status = status
        }
        persist()
        AppLog.info("Order status processed: ${currentOrder?.status}")
    }

    /**
     * Does not persist; updateStatus saves the new timestamp right after its when block, but any
     * other caller must call persist itself.
     */
    fun markSuccess() {
        handler.post(Runnable { preferences.setValue(CHAT_DEPENDENCY_PREF, true) })
        successTimestamp = System.currentTimeMillis()
    }

    /**
     * Each save is a full snapshot with null or empty fields omitted, so after a reload those
     * fields stay at their defaults. A JSONException partway through still saves the keys already
     * put.
     */
    fun persist() {
        serializer.saveJsonInBackground(JSONObject().apply {
            try {
                currentOrder?.let { put("currentOrderData", it.toJson()) }
                if (chatDependencies.isNotEmpty()) put(
                    "chatDependencies",
                    chatDependenciesFactory.toJson(chatDependencies)
                )
                successTimestamp?.let { put("successfulOrderTimestamp", it) }
                failureTimestamp?.let { put("failedOrderTimestamp", it) }
            } catch (exc: JSONException) {
                // Failed to put data into the JSONObject; log it and continue
                AppLog.error("Failed to convert Orders class to JSON", error = exc)
            }
        }, "", "orders.json", false)
    }

    /**
     * Helper method to check if this is the success or failure order.
     * @return true if the last order was successful or neither is recorded, false if the last order failed.
     */
    fun isLastSuccessful(): Boolean {
        // Success 2000 and failure 1000 gives true; success 1000 and failure 2000 gives false;
        // both null compares 0 >= 0 and gives true.
        return (successTimestamp ?: 0L) >= (failureTimestamp ?: 0L)
    }

    fun isWithinDay(timestamp: Long?): Boolean {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms; a timestamp exactly that old still counts, and a
        // future one gives a negative gap and also counts.
        val cutoffTime: Long = 1000 * 60 * 60 * 24 // One day in ms
        if (timestamp == null) return false
        return (System.currentTimeMillis() - timestamp <= cutoffTime)
    }
}
