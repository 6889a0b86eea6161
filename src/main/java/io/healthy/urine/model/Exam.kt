/*
 * Serializable record of one exam: ids, frames, color board and stick settings, algorithm result,
 * order link, and a mutable state starting at INITIAL.
 */
package io.healthy.urine.model

import androidx.annotation.Keep
import io.healthy.urine.others.AlgorithmResult
import kotlinx.serialization.Serializable
import unnamed.AppUtils

/**
 * Defaults also fill fields missing from decoded input, so such a record gets a fresh localId and
 * a createdAt set at decode time.
 */
@Keep
@Serializable
data class Exam(
    var state: State = State.INITIAL,
    var examId: String? = null,
    var localId: String = AppUtils.generateUuid(),
    var createdAt: Long = System.currentTimeMillis(), // unix timestamp

    var frames: List<Frame> = emptyList(),
    var failedFrames: List<Frame> = emptyList(),

    var colorBoard: String,
    var stickType: String,
    var clientAlgo: String,
    var algorithmResult: AlgorithmResult,
    var toneMappingMode: String? = null,
    var orderId: String,
    var sessionCounter: Int,

    var colorBoardId: String? = null,
    var kitId: String? = null
) {

    /**
     * Constants are serialized by name, so renaming one breaks decoding of earlier output.
     */
    @Keep
    enum class State {
        INITIAL,
        CREATED,
        ALGO_UPLOADED,
        COLOR_BOARD_VALIDATED,
        HAS_RESULTS,
        ORDER_STATUS_RECEIVED,
    }

}
