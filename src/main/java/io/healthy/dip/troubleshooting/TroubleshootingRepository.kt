/*
 * The contract for reporting an order's troubleshooting outcome; the result is reduced to SUCCESS
 * or FAILURE only.
 */
package io.healthy.dip.troubleshooting

/**
 * Tells the server the status the troubleshooting flow gave the order.
 */
interface TroubleshootingRepository {
    suspend fun updateOrderStatus(orderId: String, status: String?): UpdateResult

    enum class UpdateResult { SUCCESS, FAILURE }
}
