/*
 * Serializable payload of three on/off flags for white balance, exposure and tone mapping.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class FlowConfigurationResponse(
    val manualWhiteBalanceEnabled: Boolean,
    val manualExposureEnabled: Boolean,
    val customToneMappingEnabled: Boolean,
)
