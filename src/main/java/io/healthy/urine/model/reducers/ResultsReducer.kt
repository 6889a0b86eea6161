/*
 * Reduces results-related actions into a ResultsState by copying the incoming state, or a default
 * one, and setting fields on the copy. toStateResults converts the exam results in a server
 * response into a list of per-patch entries. Configuration values are merged only where the
 * response provides them.
 */
package io.healthy.urine.model.reducers

import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.model.ResultsState
import io.healthy.urine.model.ResultsState.ExamResults
import io.healthy.urine.model.reducers.Actions.AddResultsToExam
import io.healthy.urine.model.reducers.Actions.MigrateDataStoreKeys
import io.healthy.urine.model.reducers.Actions.MigratePreferenceData
import io.healthy.urine.model.reducers.Actions.PersistedStateLoaded
import io.healthy.urine.model.reducers.Actions.ResetState
import io.healthy.urine.model.reducers.Actions.StoreLocatorUrlUpdated
import io.healthy.urine.model.reducers.Actions.UpdateDoctorNoteLetterContent
import io.healthy.urine.model.reducers.Actions.UpdateInitConfiguration
import io.healthy.urine.model.reducers.Actions.UpdatePartnerTransmissionStatus
import unnamed.Action
import java.util.Locale

fun resultsReducer(state: ResultsState?, action: Action): ResultsState =
    with(state?.copy() ?: ResultsState()) {
        when (action) {
            is ResetState -> ResultsState()
            is PersistedStateLoaded -> action.state.resultsState
            is MigrateDataStoreKeys -> this
            is MigratePreferenceData -> this.apply {
                // A null symptomsExpirationHours in the migration keeps the current value.
                action.symptomsExpirationHours?.let { symptomsExpirationHours = it }
            }
            is UpdateInitConfiguration -> this.apply {
                with(action.initResponse) {
                    showAcrResultOnly?.let { this@apply.showAcrResultOnly = it }
                    scaleNumerical?.let { this@apply.isScaleNumerical = it }
                    useUkMeasurements?.let { this@apply.useUkMeasurements = it }
                    symptomsExpirationHours?.let { this@apply.symptomsExpirationHours = it }
                    resultPortalMoreInfoUrl?.let { this@apply.resultPortalMoreInfoUrl = it }
                }
            }
            is StoreLocatorUrlUpdated -> this.apply {
                storeLocatorUrl = action.storeLocatorUrl
            }
            is UpdateDoctorNoteLetterContent -> this.apply {
                doctorsNoteLetterContent = action.doctorsNoteLetterContent
            }
            is AddResultsToExam -> this.apply {
                with(action.response) {
                    // Replaces any earlier results, whichever exam they belonged to; missing
                    // results throw IllegalStateException through error.
                    examResults = ExamResults(
                        localId = action.localId,
                        results = results?.toStateResults() ?: error("AddResultsToExam called without results"),
                        resultsInterpretation = resultsInterpretation,
                        error = error,
                        resultDate = resultDate,
                        resultsType = resultsType,
                        withDiagnosis = withDiagnosis,
                        interpretationConfig = interpretationConfig
                    )
                    // hasDoctorNotes keeps its previous value when the response has no
                    // interpretationConfig.
                    action.response.interpretationConfig?.let { hasDoctorNotes = it.withDoctorNotes }
                }
            }
            is UpdatePartnerTransmissionStatus -> this.apply {
                this.partnerTransmissionStatus = action.partnerTransmissionStatus
            }
            else -> this
        }
    }


/**
 * Builds one result per map entry, in the map's iteration order, taking the value and analysis
 * from the entry and the patch from its key.
 */
fun Map<String, GetResultsResponse.Result>.toStateResults() = mutableListOf<ExamResults.Result>().apply {
    entries.forEach {
        // The key is upper-cased with Locale.US so the casing does not depend on the device
        // locale, and it must then match an ExamResults.Patch name exactly. For example, "abc"
        // needs a constant ABC; otherwise valueOf throws IllegalArgumentException.
        add(ExamResults.Result(it.value.value, it.value.analysis, ExamResults.Patch.valueOf(it.key.uppercase(Locale.US))))
    }
}
