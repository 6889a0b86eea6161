/*
 * Serializable mutable record tying an image path to its local id and exam id.
 */
package io.healthy.urine.model

import kotlinx.serialization.Serializable

@Serializable
data class ExamImage(
    var path: String,
    var localId: String,
    var examId: String
)
