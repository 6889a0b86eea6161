/*
 * Models a decoded results payload: an optional map of named results, each pairing a string value
 * with an analysis, plus interpretation, error and config fields.
 */
package io.healthy.urine.core

import io.healthy.urine.model.ResultsState
import kotlinx.serialization.Serializable

/**
 * Only resultDate and resultsType lack defaults, so decoding fails if either is absent;
 * withDiagnosis falls back to false.
 */
@Serializable
class GetResultsResponse(
    val results: Map<String, Result>? = null,
    val resultsInterpretation: ResultsState.ExamResults.ResultsInterpretation? = null,
    val error: String? = null,
    val resultDate: Long,
    val resultsType: ResultsState.ExamResults.ResultsType,
    val withDiagnosis: Boolean? = false,
    val interpretationConfig: ResultsState.ExamResults.InterpretationConfig? = null
){
    @Serializable
    data class Result(
        val value: String,
        val analysis: ResultsState.ExamResults.Analysis
    )
}
