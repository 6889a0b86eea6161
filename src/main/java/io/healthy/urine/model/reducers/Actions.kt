/*
 * Declares the reducer actions as types nested in Actions, each implementing Action so it can be
 * passed wherever an Action is accepted. Actions without a payload are either object singletons or
 * plain classes, and actions with a payload are data classes that compare by their fields.
 * Scan-session and exam actions name their target by localId, the identifier that StartScanSession
 * also carries.
 */
package io.healthy.urine.model.reducers

import io.healthy.urine.core.FlowConfigurationResponse
import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.core.InitResponse
import io.healthy.urine.model.ExamState
import io.healthy.urine.model.Frame
import io.healthy.urine.model.PersistedState
import io.healthy.urine.model.PreScanFlowState
import io.healthy.urine.model.ResultsState
import io.healthy.urine.others.AlgorithmResult
import unnamed.Action

class Actions {

    data class PersistedStateLoaded(val state: PersistedState) : Action

    object ResetState : Action

    /**
     * Every field is nullable, so a migration can carry any subset of values. No field has a
     * default, so callers must pass each one, even when the value is null.
     */
    data class MigratePreferenceData(
        val accessToken: String?,
        val patientId: String?,
        val successCounter: Int?,
        val phoneNumber: String?,
        val deviceUuid: String?,
        val globalId: String?,
        val partner: String?,
        val symptomsExpirationHours: Int?,
        val showInAppReview: Boolean?,
        val consentUrl: String?,
        val termsUrl: String?,
        val privacyUrl: String?,
        val faqUrl: String?,
        val surveyUrl: String?,
        val supportEmail: String?,
        val supportNumber: String?,
        val isConsented: Boolean?
    ) : Action

    object MigrateDataStoreKeys : Action

    data class UpdateInitConfiguration(val initResponse: InitResponse) : Action
    /**
     * A plain class rather than an object or a data class, so equals compares identity and two
     * instances never compare equal; AdvanceSuccessCounter and CleanScanSession behave the same
     * way.
     */
    class MarkConsented : Action
    data class OnNextFlowUpdate(val surveyUrl: String?, val isConsented: Boolean?) : Action
    data class UpdateSessionToken(val sessionToken: String) : Action

    data class EnableSkip(val isEnabled: Boolean) : Action

    class AdvanceSuccessCounter : Action

    data class UpdateInitializationFlowState(
        val initializationFlowState: PreScanFlowState.InitializationFlowState
    ) : Action

    data class MarkRecentTestAlertAsViewed(val wasViewed: Boolean) : Action

    /**
     * overrideSoundState defaults to null, so ToggleChatSound() can be created without arguments.
     */
    data class ToggleChatSound(val overrideSoundState: Boolean? = null) : Action

    data class StartWithDemoSkip(val isEnabled: Boolean) : Action

    /**
     * Declared with var, so the response can be reassigned on an existing action, and equals and
     * hashCode follow whatever value it currently holds.
     */
    data class UpdateFlowConfiguration(
        var flowConfigurationResponse: FlowConfigurationResponse
    ) : Action

    object CleanAuthState : Action
    data class UpdatePhoneNumber(val phoneNumber: String) : Action
    data class UpdateSessionNonce(val sessionNonce: String) : Action
    data class UpdatePartner(val partner: String) : Action
    data class UserAuthenticated(val sessionToken: String, val patientId: String) : Action
    data class UserAuthenticatedWithAnonymousSignUp(
        val accessToken: String,
        val patientId: String
    ) : Action

    data class StoreLocatorUrlUpdated(val storeLocatorUrl: String) : Action
    data class UpdateDoctorNoteLetterContent(
        val doctorsNoteLetterContent: String
    ) : Action

    data class StartScanSession(
        val localId: String,
        val orderId: String,
        val sessionCounter: Int
    ) : Action

    class CleanScanSession : Action
    data class AddColorBoardId(val colorBoardId: String) : Action
    /**
     * frames defaults to an empty list, while toneMappingMode is nullable but has no default, so
     * callers must always supply it, even as null.
     */
    data class AddLocalAlgoResults(
        val algorithmResult: AlgorithmResult,
        val algorithmSuccess: Boolean,
        val frames: List<Frame> = listOf(),
        val toneMappingMode: String?
    ) : Action
    data class AddKitId(val kitId: String) : Action
    data class MarkScanSessionAsFailed(
        val localId: String,
        val error: ExamState.ScanSession.Error
    ) : Action

    data class MarkScanSessionAsCompleted(val localId: String) : Action
    data class MarkExamAsCreated(val localId: String, val examId: String) : Action
    data class MarkExamAsAlgoUploaded(val localId: String) : Action
    data class MarkColorBoardAsValidated(val localId: String) : Action
    data class AddResultsToExam(val localId: String, val response: GetResultsResponse) : Action
    data class UpdatePartnerTransmissionStatus(
        val localId: String,
        val partnerTransmissionStatus: ResultsState.PartnerTransmissionStatus
    ) : Action
    /**
     * RemoveExam targets an exam by its localId, whereas RemoveExamImage takes a file path
     * instead.
     */
    data class RemoveExam(val localId: String) : Action
    data class RemoveExamImage(val path: String) : Action
}
