/*
 * Mutable, serializable record of one frame's file, dimensions, size, timing, raw sensor JSON,
 * camera settings and point list.
 */
package io.healthy.urine.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Frame(
    var scannerFrameId: Int?,
    var fileName: String,
    var width: Int,
    var height: Int,
    var fileSize: Long,
    var timeStamp: Double,
    var sensorData: JsonObject,
    var settings: Settings,
    var index: Int,
    var createdAt: Long,
    var elapsedTime: Int,
    var points: List<Pair<Float, Float>>,
    var path: String,
) {
    /**
     * Exposure may be absent when decoding and then becomes null, but torch has no default and
     * must be present.
     */
    @Serializable
    data class Settings(
        var torch: Boolean,
        var exposure: Float? = null,
    )
}
