/*
 * Thin server wrappers: getNextFlow wraps the order id in a NextFlowRequest and suspends until the
 * server call returns.
 */
package unnamed

/**
 * Where the analysis screen reaches the server for the flow after the test.
 */
class NextFlowRepository(val server: Server) {
    suspend fun getNextFlow(orderId: String) = server.getNextFlow(NextFlowRequest(orderId))
}

/**
 * Where the analysis screen reaches the server for the store locator.
 */
class StoreLocatorRepository(val server: Server)
