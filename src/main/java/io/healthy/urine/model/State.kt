/*
 * The root app state, built from per-area states that each default to an empty form, so State() is
 * a valid start. AuthState and PreScanFlowState are serializable with mutable fields, and any key
 * missing from a stored copy decodes to its default.
 */
package io.healthy.urine.model

import io.healthy.dip.config.CustomBlockFlowAlertParams
import kotlinx.serialization.Serializable

/**
 * The whole app state; PersistedState is its stored form.
 */
data class State(
    val clientState: ClientState = ClientState(),
    val examState: ExamState = ExamState(),
    val authState: AuthState = AuthState(),
    val preScanFlowState: PreScanFlowState = PreScanFlowState(),
    val scanFlowState: ScanFlowState = ScanFlowState(),
    val resultsState: ResultsState = ResultsState(),
)

/**
 * Both fields start null.
 */
@Serializable
data class AuthState(
    var phoneNumber: String? = null,
    var sessionNonce: String? = null,
)

/**
 * Every setting starts false, zero or null, and initializationFlowState starts at INITIAL.
 */
@Serializable
data class PreScanFlowState(
    var initializationFlowState: InitializationFlowState = InitializationFlowState.INITIAL,
    var wasRecentTestAlertViewed: Boolean = false,
    var blockFlow: String? = null,
    var customBlockFlowAlertParams: CustomBlockFlowAlertParams? = null,
    var enabledResultsDemoFlow: Boolean = false,
    var shortFlowMinSuccessfulOrderNumber: Int = 0,
    var shortFlowMinDaysSinceLastSuccessfulOrder: Int = 0,
    var blockSubsequentTest: Boolean = false,
    var hasBloodPressureOption: Boolean = false,
    var lowDiskSpaceSize: Long = 0,
    var enabledDemoSkip: Boolean = false,
) {
    /**
     * Encoded by constant name, so renaming a constant breaks reading state that was saved
     * earlier.
     */
    enum class InitializationFlowState {
        INITIAL,
        FAILED,
        CAN_START_PERFORMED,
        NEXT_FLOW_PERFORMED,
        FLOW_CONFIGURATION_PERFORMED,
        PCP_FETCHING_PERFORMED,
        QUESTIONNAIRES_FETCHING_PERFORMED,
        DONE,
    }
}
