/*
 * Holds a set of on/off switches as one mutable data class whose fields can be changed after
 * creation, with kotlinx.serialization able to encode it and decode it.
 */
package io.healthy.urine.model

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding input that lacks a field leaves that field at its
 * default, such as sound on and every other switch off except online doctor.
 */
@Serializable
data class ScanFlowState(
    var isSoundOn: Boolean = true,
    var withDemoSkip: Boolean = false,
    var withPcpFlow: Boolean = false,
    var pcpFlowMandatory: Boolean = false,
    var pcpFlowOnlyForPositiveResults: Boolean = false,
    var isOnlineDoctorActive: Boolean = true,
    var shouldSendPng: Boolean = false,
    var showInAppReview: Boolean = false,
    var manualWhiteBalanceEnabled: Boolean = false,
    var manualExposureEnabled: Boolean = false,
    var customToneMappingEnabled: Boolean = false,
)
