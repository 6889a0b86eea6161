/*
 * Models the JSON body for adding an exam, pairing capture metadata with what the client-side
 * algorithm reported. ExamData holds device, app and order details plus a string-keyed map of
 * frames, while AlgoData names the board, stick type and algorithm and carries its output. Fields
 * with null defaults may be left out when constructing or decoding.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AddExamRequest(
    val examData: ExamData,
    val algoData: AlgoData)
{

    @Serializable
    data class ExamData(
        val product: String,
        val deviceManufacturer: String,
        val deviceModel: String,
        val deviceOsType: String,
        val deviceOsVersion: String,
        val deviceId: String,
        val appVariant: String,
        val appVersion: String,
        val orderId: String,
        val orderSession: Int,
        val imageDetails: Map<String, Frame>,
        val clientCreatedAt: Long,
        val toneMappingMode: String? = null,
        val colorBoardId: String? = null,
        val kitId: String? = null)
    {
        /**
         * scannerFrameId is nullable but has no default, so it must still be given. sensorData
         * stays an untyped JsonObject, so any structure passes through unchanged.
         */
        @Serializable
        data class Frame(
            val scannerFrameId: Int?,
            val fileName: String,
            val picwidth: Int,
            val picheight: Int,
            val fileSize: Long,
            val picDate: Double,
            val sensorData: JsonObject,
            val shotSettings: Settings,
            val belongsToExam: Boolean,
            val elapsedTime: Int? = null)
        {
            /**
             * Unlike the other models, these fields are var, so settings can change after
             * creation.
             */
            @Serializable
            data class Settings(
                var torchMode: String,
                var exposure: Float? = null
            )
        }
    }

    @Serializable
    data class AlgoData(
        val colorBoard: String,
        val stickType: String,
        val clientAlgo: String,
        val clientAlgoOutput: ClientAlgoOutput)
    {
        /**
         * Only success and runOnServer are required, and the rest may be omitted.
         */
        @Serializable
        data class ClientAlgoOutput(
            val success: Boolean,
            val runOnServer: Boolean,
            val boundaryError: String? = null,
            val lastSuccessfulBlock: String? = null,
            val validFrames: Int? = null,
            val hasQr: Boolean? = null
        )
    }
}
