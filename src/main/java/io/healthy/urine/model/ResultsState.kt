/*
 * Models the results-screen state as a serializable tree: ResultsState holds display settings, an
 * optional ExamResults and an optional partner transmission status. ExamResults holds one Result
 * per patch reading plus optional interpretation data. The var fields can be changed in place
 * after construction, while the val fields are fixed. Each enum is tied to its own EnumSerializer
 * object.
 */
package io.healthy.urine.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is absent. examResults and
 * partnerTransmissionStatus stay null until they are set.
 */
@Serializable
data class ResultsState(
    var symptomsExpirationHours: Int = 6,
    var resultPortalMoreInfoUrl: String? = null,
    var showAcrResultOnly: Boolean = true,
    var isScaleNumerical: Boolean = false,
    var useUkMeasurements: Boolean = false,
    var storeLocatorUrl: String = "",
    var hasDoctorNotes: Boolean = false,
    var doctorsNoteLetterContent: String = "",

    var examResults: ExamResults? = null,

    var partnerTransmissionStatus: PartnerTransmissionStatus? = null
){
    /**
     * localId, results, resultDate and resultsType have no defaults, so decoding fails if any of
     * them is missing. Only results is a var, so it is the one list that can be swapped later.
     */
    @Serializable
    data class ExamResults(
        val localId: String,
        var results: List<Result>,
        val resultsInterpretation: ResultsInterpretation? = null,
        val error: String? = null,
        val resultDate: Long,
        val resultsType: ResultsType,
        val withDiagnosis: Boolean? = false,
        val interpretationConfig: InterpretationConfig? = null
    ) {
        @Serializable
        data class Result(
            val value: String,
            val analysis: Analysis,
            val patch: Patch
        )
        object PatchSerializer: EnumSerializer<Patch>(Patch.values())
        @Serializable(with = PatchSerializer::class)
        enum class Patch {
            LEU, NIT, BLO, ALB, CRE, ACR, URO, PRO, PH, SG, KET, BIL, GLU
        }
        object AnalysisSerializer: EnumSerializer<Analysis>(Analysis.values())
        @Serializable(with = AnalysisSerializer::class)
        enum class Analysis{
            IRRELEVANT, NEGATIVE, POSITIVE
        }
        object ResultsTypeSerializer: EnumSerializer<ResultsType>(ResultsType.values())
        @Serializable(with = ResultsTypeSerializer::class)
        enum class ResultsType{
            ONLYRESULTS, RESULTSWITHDIAGNOSIS, RESULTSWITHINTERPRETATION
        }
        object ResultsInterpretationSerializer:  EnumSerializer<ResultsInterpretation>(ResultsInterpretation.values())
        @Serializable(with = ResultsInterpretationSerializer::class)
        enum class ResultsInterpretation{
            LIKELY_UTI, UNLIKELY_UTI
        }
        /**
         * Both fields are required, so an interpretationConfig that is present must carry
         * resultsLevel and withDoctorNotes.
         */
        @Serializable
        data class InterpretationConfig (
            val resultsLevel: ResultsLevel,
            val withDoctorNotes: Boolean
        ){
            object ResultsLevelSerializer: EnumSerializer<ResultsLevel>(ResultsLevel.values())
            @Serializable(with = ResultsLevelSerializer::class)
            enum class ResultsLevel{
                NORMAL, MODERATE, SEVERE
            }
        }
    }
    object PartnerTransmissionStatusSerializer: EnumSerializer<PartnerTransmissionStatus>(PartnerTransmissionStatus.values())
    @Serializable(with = PartnerTransmissionStatusSerializer::class)
    enum class PartnerTransmissionStatus{
        PENDING, ERROR, SENT
    }
}
