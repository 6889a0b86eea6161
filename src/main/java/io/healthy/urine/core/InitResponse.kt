/*
 * Decoded from the init call's JSON. Every property is nullable with a null default, so a missing
 * key decodes as null instead of failing decoding. This lets callers tell an absent setting apart
 * from a false or zero one.
 */
package io.healthy.urine.core

import io.healthy.dip.config.CustomBlockFlowAlertParams
import kotlinx.serialization.Serializable

/**
 * The server's answer to init: the order and the configuration of this run. Every field may be
 * missing; the reducers keep their current value then.
 */
@Serializable
data class InitResponse(
    val orderId: String? = null,
    val blockFlow: String? = null,
    val customBlockFlowAlertParams: CustomBlockFlowAlertParams? = null,
    val enabledResultsDemoFlow: Boolean? = null,
    val shortFlowMinSuccessfulOrderNumber: Int? = null,
    val shortFlowMinDaysSinceLastSuccessfulOrder: Int? = null,
    val blockSubsequentTest: Boolean? = null,
    val hasBloodPressureOption: Boolean? = null,
    val lowDiskSpaceSize: Long? = null,
    val enabledDemoSkip: Boolean? = null,
    val showAcrResultOnly: Boolean? = null,
    val scaleNumerical: Boolean? = null,
    val useUkMeasurements: Boolean? = null,
    val symptomsExpirationHours: Int? = null,
    val resultPortalMoreInfoUrl: String? = null,
    val pcpConfig: PcpConfig? = null,
    val onlineDoctorActive: Boolean? = null,
    val shouldSendPng: Boolean? = null,
    val showInAppReview: Boolean? = null,
) {
    /**
     * Missing keys inside pcpConfig default to false: an empty object decodes with enabled,
     * mandatory and onlyForPositiveResults all false.
     */
    @Serializable
    data class PcpConfig(
        val enabled: Boolean = false,
        val mandatory: Boolean = false,
        val onlyForPositiveResults: Boolean = false,
    )
}
