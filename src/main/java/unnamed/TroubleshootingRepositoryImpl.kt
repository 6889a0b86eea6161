/*
 * Sends an order status update to the server with retries and maps the outcome to the repository's
 * result, logging the response in both cases.
 */
package unnamed

import io.healthy.dip.troubleshooting.TroubleshootingRepository

import io.healthy.urine.core.NetworkService

class TroubleshootingRepositoryImpl(val api: Server) :
    TroubleshootingRepository {

    override suspend fun updateOrderStatus(
        orderId: String,
        status: String?
    ): TroubleshootingRepository.UpdateResult {
        val response = api.withRetry {
            api.updateOrderStatus(UpdateOrderStatusRequest(orderId, status))
        }

        // Only a SuccessResponse counts; any other response after retrying yields FAILURE.
        return if (response is NetworkService.ServiceResponse.SuccessResponse) {
            response.log("updateOrderStatus")
            TroubleshootingRepository.UpdateResult.SUCCESS
        } else {
            response.log("updateOrderStatus")
            TroubleshootingRepository.UpdateResult.FAILURE
        }
    }
}
