/*
 * Holds the app state that is saved as one serializable record tagged with a build string, and
 * builds that record from the live State by taking its six sub-states.
 */
package io.healthy.urine.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding can fill in a fresh sub-state when a field is missing.
 */
@Serializable
data class PersistedState(
    var build: String = "254",
    var clientState: ClientState = ClientState(),
    var examState: ExamState = ExamState(),
    var authState: AuthState = AuthState(),
    var preScanFlowState: PreScanFlowState = PreScanFlowState(),
    var scanFlowState: ScanFlowState = ScanFlowState(),
    var resultsState: ResultsState = ResultsState(),
) {
    companion object {
        /**
         * Sets the build tag explicitly, matching the default.
         */
        fun fromState(state: State): PersistedState {
            return PersistedState(
                build = "254",
                clientState = state.clientState,
                examState = state.examState,
                authState = state.authState,
                preScanFlowState = state.preScanFlowState,
                scanFlowState = state.scanFlowState,
                resultsState = state.resultsState,
            )
        }
    }
}
