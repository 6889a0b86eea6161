/*
 * Value holders for server calls. As data classes they compare, hash and print by their fields,
 * and nothing in them checks a value.
 */
package unnamed

import java.io.File

/**
 * The requests Server takes, with the fields it reads from each.
 */
data class ExamResultsRequest(val examId: String)

data class PinCodeRequest(val phoneNumber: String, val code: String)

data class ValidateColorBoardQrRequest(val qrId: String)

data class VerificationCodeRequest(val phoneNumber: String)

data class PatientIdentityRequest(val dateOfBirth: String)

data class UpdateOrderStatusRequest(val orderId: String, val status: String?)

/**
 * image is an ExamImage; Server casts it.
 */
data class UploadRequest(val image: Any)

data class UploadTraceRequest(val file: File, val id: String)

/**
 * Three whole-number readings with no range checks.
 */
data class BloodPressure(val systole: Int, val diastole: Int, val pulse: Int)

/**
 * answer and params are typed Any?, so any value or null fits.
 */
data class RemoteValidationRequest(
    val questionnaireId: String,
    val questionnaireVersion: Int,
    val answer: Any?,
    val params: Any?,
)

/**
 * The answers to one questionnaire, named by its id and version.
 */
data class QuestionnaireAnswers(val questionnaireId: String, val version: Int, val answers: Any?)

/**
 * Each answer set carries its own questionnaire id and version, so the symptoms and eligibility
 * answers can name different questionnaires.
 */
data class SetQuestionnaireAnswersRequest(
    val id: String,
    val symptoms: QuestionnaireAnswers,
    val eligibility: QuestionnaireAnswers,
)

data class PcpQuestionnaireRequest(val id: String)

data class NextFlowRequest(val id: String)

/**
 * Has the same fields as PatientRequest but is a distinct type, so the two never compare equal.
 */
data class SessionTokenRequest(val sessionNonce: String, val phoneNumber: String)

data class PatientRequest(val sessionNonce: String, val phoneNumber: String)

/**
 * fields are the language and device values; the rest are sent only when set. expiration is the
 * order's timestamp.
 */
data class InitializeRequest(
    val fields: Map<String, Any?>,
    val partner: String,
    val orderId: String?,
    val status: String?,
    val externalPartnerId: String?,
    val expiration: Long?,
)

/**
 * Holds a single answer set under pcp, where SetQuestionnaireAnswersRequest holds two.
 */
data class SetPcpAnswersRequest(val id: String, val pcp: QuestionnaireAnswers)

data class SetPcpSkippedRequest(val id: String)

/**
 * One line for the server log.
 */
data class DataDogLog(
    val level: String,
    val message: String,
    val metadata: Map<String, Any?>?,
    val category: String?,
)
