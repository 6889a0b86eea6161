/*
 * Holds the serializable exam state: successful and sterile exam lists and images, plus a scan
 * session kept only in memory. The nested ScanSession gathers one scan attempt's algorithm result,
 * frames, identifiers and error. Its Error enum turns an algorithm boundary into an error kind.
 */
package io.healthy.urine.model

import io.healthy.urine.others.AlgorithmBoundary
import io.healthy.urine.others.AlgorithmResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import unnamed.AppUtils

/**
 * Every property has a default, so decoding succeeds even when a key is absent from the input.
 */
@Serializable
data class ExamState (
    @Transient
    var scanSession: ScanSession? = null,
    var successfulExams: List<Exam> = listOf(),
    var sterileExams: List<Exam> = listOf(),
    var images: List<ExamImage> = listOf(),
) {
    /**
     * localId is filled from AppUtils.generateUuid() for each new instance unless one is passed,
     * and sessionCounter starts at 1.
     */
    data class ScanSession(
        var localId: String = AppUtils.generateUuid(),
        var algorithmResult: AlgorithmResult? = null,
        var algorithmSuccess: Boolean = false,
        var error: Error? = null,
        var completed: Boolean = false,
        var linkedExam: Exam? = null,
        var orderId: String = "",
        var sessionCounter: Int = 1,
        var colorBoardId: String? = null,
        var kitId: String? = null,
        var toneMappingMode: String? = null,
        var frames: List<Frame> = listOf(),
        var examResults: ResultsState.ExamResults? = null,
    ){
        /**
         * fromBoundary produces only the BOUNDARY_ values, never the server, kit or results ones.
         */
        enum class Error {
            BOUNDARY_COLOR,
            BOUNDARY_NORMALIZER,
            BOUNDARY_LIGHTING_CONDITION,
            BOUNDARY_STICK,
            BOUNDARY_SHADOW,
            BOUNDARY_FOCUS,
            BOUNDARY_REFLECTION,
            BOUNDARY_OTHER,
            BOUNDARY_STICK_FACE_DOWN,
            FATAL_SERVER_ERROR,
            USED_KIT,
            RESULTS_DRY_STICK,
            RESULTS_FAILED,
            RESULTS_FLOW_MISMATCH,
            ;

            companion object {
                /**
                 * Several boundaries share one error: STICK_BNB, WET_STICK and STICK_DISTANCE all
                 * give BOUNDARY_STICK. The when has no else branch, so a new AlgorithmBoundary
                 * value will not compile until it is mapped here.
                 */
                fun fromBoundary(algorithmBoundary: AlgorithmBoundary?) : Error? = when(algorithmBoundary) {
                    AlgorithmBoundary.COLOR_CHECKER -> BOUNDARY_COLOR
                    AlgorithmBoundary.BRIGHTNESS -> BOUNDARY_LIGHTING_CONDITION
                    AlgorithmBoundary.NORMALIZER_CHECKER -> BOUNDARY_NORMALIZER
                    AlgorithmBoundary.SHARPNESS -> BOUNDARY_FOCUS
                    AlgorithmBoundary.STICK_BNB -> BOUNDARY_STICK
                    AlgorithmBoundary.WET_STICK -> BOUNDARY_STICK
                    AlgorithmBoundary.STICK_DISTANCE -> BOUNDARY_STICK
                    AlgorithmBoundary.REFLECTION -> BOUNDARY_REFLECTION
                    AlgorithmBoundary.STRIP_SHADOWS -> BOUNDARY_SHADOW
                    AlgorithmBoundary.STICK_SHADOWS -> BOUNDARY_SHADOW
                    AlgorithmBoundary.STICK_FACE_DOWN -> BOUNDARY_STICK_FACE_DOWN
                    AlgorithmBoundary.UNKNOWN -> BOUNDARY_OTHER
                    // A null boundary gives a null error.
                    null -> null
                }
            }

        }
    }
}
