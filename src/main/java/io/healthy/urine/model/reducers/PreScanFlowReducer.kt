/*
 * Reduces pre-scan flow actions into a PreScanFlowState, mostly by copying the incoming state and
 * setting fields on that copy from the action. Configuration from the init response is merged, so
 * optional values that are absent keep their current settings.
 */
package io.healthy.urine.model.reducers

import io.healthy.urine.model.PreScanFlowState
import io.healthy.urine.model.PreScanFlowState.InitializationFlowState
import io.healthy.urine.model.reducers.Actions.MarkRecentTestAlertAsViewed
import io.healthy.urine.model.reducers.Actions.MigrateDataStoreKeys
import io.healthy.urine.model.reducers.Actions.PersistedStateLoaded
import io.healthy.urine.model.reducers.Actions.ResetState
import io.healthy.urine.model.reducers.Actions.UpdateInitConfiguration
import io.healthy.urine.model.reducers.Actions.UpdateInitializationFlowState
import unnamed.Action

fun preScanFlowReducer(state: PreScanFlowState?, action: Action): PreScanFlowState =
    with(state?.copy() ?: PreScanFlowState()) {
        when (action) {
            is ResetState -> PreScanFlowState()
            is MigrateDataStoreKeys -> this
            is PersistedStateLoaded -> action.state.preScanFlowState.apply {
                // The initialization flow always starts over after the persisted state is loaded
                initializationFlowState = InitializationFlowState.INITIAL
            }
            is UpdateInitializationFlowState -> this.apply {
                initializationFlowState = action.initializationFlowState
            }
            is MarkRecentTestAlertAsViewed -> this.apply {
                wasRecentTestAlertViewed = action.wasViewed
            }
            is UpdateInitConfiguration -> this.apply {
                // blockFlow and customBlockFlowAlertParams are always overwritten from the
                // response, enabledResultsDemoFlow becomes false when absent, and each remaining
                // field changes only when supplied. For example, a response with only
                // lowDiskSpaceSize set changes that value and leaves the short-flow thresholds as
                // they were.
                with(action.initResponse) {
                    this@apply.blockFlow = blockFlow
                    this@apply.customBlockFlowAlertParams = customBlockFlowAlertParams
                    this@apply.enabledResultsDemoFlow = enabledResultsDemoFlow ?: false
                    shortFlowMinSuccessfulOrderNumber?.let { this@apply.shortFlowMinSuccessfulOrderNumber = it }
                    shortFlowMinDaysSinceLastSuccessfulOrder?.let { this@apply.shortFlowMinDaysSinceLastSuccessfulOrder = it }
                    blockSubsequentTest?.let { this@apply.blockSubsequentTest = it }
                    hasBloodPressureOption?.let { this@apply.hasBloodPressureOption = it }
                    lowDiskSpaceSize?.let { this@apply.lowDiskSpaceSize = it }
                    enabledDemoSkip?.let { this@apply.enabledDemoSkip = it }
                }
            }
            else -> this
        }
    }
