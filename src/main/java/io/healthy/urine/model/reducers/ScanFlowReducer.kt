/*
 * Computes the next scan flow state for an action, starting from a copy() of the previous state,
 * or from a default ScanFlowState when there is none. Most branches set fields on that copy and
 * return it. Loading persisted state or resetting replaces the state outright, and unmatched
 * actions return the copy unchanged.
 */
package io.healthy.urine.model.reducers

import io.healthy.urine.core.FlowConfigurationResponse
import io.healthy.urine.core.InitResponse
import io.healthy.urine.model.ScanFlowState
import unnamed.Action

/**
 * A null state yields the defaults, so this also builds the initial state.
 */
fun scanFlowReducer(state: ScanFlowState?, action: Action): ScanFlowState =
    (state?.copy() ?: ScanFlowState()).let { newState ->
        when (action) {
            is Actions.PersistedStateLoaded -> action.state.scanFlowState

            // Key migration leaves the scan flow state untouched
            is Actions.MigrateDataStoreKeys -> newState

            is Actions.MigratePreferenceData -> newState.also { action.showInAppReview?.let { newState.showInAppReview = it } }

            is Actions.ResetState -> ScanFlowState()
            is Actions.ToggleChatSound -> newState.also { newState.isSoundOn = action.overrideSoundState ?: !newState.isSoundOn }
            is Actions.StartWithDemoSkip -> newState.also { newState.withDemoSkip = action.isEnabled }
            is Actions.UpdateInitConfiguration -> newState.also {
                with(action.initResponse) {
                    // Without pcpConfig, all three PCP flags become false.
                    it.withPcpFlow = pcpConfig?.enabled ?: false
                    it.pcpFlowMandatory = pcpConfig?.mandatory ?: false
                    it.pcpFlowOnlyForPositiveResults = pcpConfig?.onlyForPositiveResults ?: false
                    // A null here, and a null showInAppReview, keeps the earlier value, while a
                    // null shouldSendPng resets it to false.
                    onlineDoctorActive?.let { onlineDoctorActive -> it.isOnlineDoctorActive = onlineDoctorActive }
                    it.shouldSendPng = shouldSendPng ?: false
                    showInAppReview?.let { newState.showInAppReview = it }
                }
            }
            is Actions.UpdateFlowConfiguration -> newState.also {
                with(action.flowConfigurationResponse) {
                    // The camera flags overwrite the state exactly as given.
                    it.manualWhiteBalanceEnabled = manualWhiteBalanceEnabled
                    it.manualExposureEnabled = manualExposureEnabled
                    it.customToneMappingEnabled = customToneMappingEnabled
                }
            }
            else -> newState
        }
    }
