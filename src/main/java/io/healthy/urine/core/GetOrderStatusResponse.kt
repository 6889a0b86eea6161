/*
 * Serializable order status pairing an algorithm state with a partner transmission state, each
 * decoded through its own custom enum serializer instead of the default enum handling.
 */
package io.healthy.urine.core

import io.healthy.urine.model.EnumSerializer
import io.healthy.urine.model.ResultsState
import kotlinx.serialization.Serializable

@Serializable
data class GetOrderStatusResponse(
    val algoStatus: AlgoStatus,
    @Serializable(with = ResultsState.PartnerTransmissionStatusSerializer::class)
    val partnerStatus: ResultsState.PartnerTransmissionStatus,
) {
    @Serializable(with = AlgoStatusSerializer::class)
    enum class AlgoStatus {
        PENDING,
        DRY_STICK,
        ERROR,
        HAS_RESULTS,
    }

    /**
     * Built from all four AlgoStatus constants in declaration order.
     */
    object AlgoStatusSerializer : EnumSerializer<AlgoStatus>(AlgoStatus.values())
}
