/*
 * Implements AuthRepository by turning each Server call's ServiceResponse into a typed result. On
 * success the model is updated on the main thread before the result returns, so callers find it
 * current; failures leave the model untouched. Network-level failures go through networkError,
 * whose name is turned into each result's own error enum with valueOf, so that name must exist in
 * every enum it is used with.
 */
package io.healthy.dip.authentication

import io.healthy.dip.authentication.AuthRepository.LoginError
import io.healthy.dip.authentication.AuthRepository.LoginResult
import io.healthy.dip.authentication.AuthRepository.NetworkError
import io.healthy.dip.authentication.AuthRepository.PinError
import io.healthy.dip.authentication.AuthRepository.PinResult
import io.healthy.dip.authentication.AuthRepository.RegistrationError
import io.healthy.dip.authentication.AuthRepository.RegistrationResult
import io.healthy.dip.authentication.AuthRepository.VoidResult
import io.healthy.urine.core.NetworkService.ServiceResponse
import io.healthy.urine.model.Model
import io.healthy.urine.model.reducers.Actions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.Action
import unnamed.PatientRequest
import unnamed.PinCodeRequest
import unnamed.Server
import unnamed.SessionTokenRequest
import unnamed.VerificationCodeRequest

/**
 * Phone sign-in over the server: the code goes out by SMS, the right code earns a nonce, and the
 * nonce a session token (an existing patient) or a new patient. The phone number, the nonce and
 * the session are stored in the model as each step succeeds.
 */
class ServerAuthRepository(private val server: Server, private val model: Model) : AuthRepository {

    /**
     * Only a success stores the phone number. Every failure becomes a NetworkError by name, so a
     * response networkError has no case for, such as a BadRequest, becomes FATAL_SERVER_ERROR.
     */
    override suspend fun sendPincode(phoneNumber: String): VoidResult =
        when (val response = server.sendVerificationCode(VerificationCodeRequest(phoneNumber))) {
            is ServiceResponse.SuccessResponse -> {
                dispatch(Actions.UpdatePhoneNumber(phoneNumber))
                VoidResult.Success.INSTANCE
            }
            else -> VoidResult.Failure(NetworkError.valueOf(networkError(response)))
        }

    /**
     * A BadRequest is read as a wrong code; other failures map by name, for example NoInternet
     * gives PinError.NO_NETWORK_CONNECTION.
     */
    override suspend fun requestNonce(phoneNumber: String, pincode: String): PinResult =
        when (val response = server.validatePinCode(PinCodeRequest(phoneNumber, pincode))) {
            is ServiceResponse.SuccessResponse -> {
                // The nonce is both stored in the model and returned, because authenticate and
                // registerPatient take it as a parameter.
                dispatch(Actions.UpdateSessionNonce(response.data.sessionNonce))
                PinResult.Success(response.data.sessionNonce)
            }
            is ServiceResponse.BadRequest -> PinResult.Failure(PinError.INVALID_PINCODE)
            else -> PinResult.Failure(PinError.valueOf(networkError(response)))
        }

    /**
     * Each response class that marks a known sign-in state gets its own LoginError.
     * PreconditionFailed is the case the code step answers by calling registerPatient.
     */
    override suspend fun authenticate(phoneNumber: String, nonce: String): LoginResult =
        when (val response = server.fetchSessionToken(SessionTokenRequest(nonce, phoneNumber))) {
            is ServiceResponse.SuccessResponse -> with(response.data) {
                // Token, patient id and partner go to the model in a single dispatchAndSave call
                // with two actions.
                dispatch(Actions.UserAuthenticated(sessionToken, patientId), Actions.UpdatePartner(partner))
                LoginResult.Success(sessionToken, patientId, partner)
            }
            is ServiceResponse.Unauthorized -> LoginResult.Failure(LoginError.NONCE_ERROR)
            is ServiceResponse.Timeout -> LoginResult.Failure(LoginError.NONCE_EXPIRED)
            is ServiceResponse.Conflict -> LoginResult.Failure(LoginError.CONFLICT_MORE_THAN_ONE_PATIENT_EXISTS)
            is ServiceResponse.NotFound -> LoginResult.Failure(LoginError.PHONE_UNREGISTERED)
            is ServiceResponse.PreconditionFailed -> LoginResult.Failure(LoginError.PATIENT_CREATION_REQUIRED)
            is ServiceResponse.Forbidden -> LoginResult.Failure(LoginError.INVITE_CODE_VALIDATION_REQUIRED)
            else -> LoginResult.Failure(LoginError.valueOf(networkError(response)))
        }

    /**
     * Same success path as authenticate. Apart from the two nonce cases, every failure maps
     * through networkError.
     */
    override suspend fun registerPatient(phoneNumber: String, nonce: String): RegistrationResult =
        when (val response = server.createPatient(PatientRequest(nonce, phoneNumber))) {
            is ServiceResponse.SuccessResponse -> with(response.data) {
                dispatch(Actions.UserAuthenticated(sessionToken, patientId), Actions.UpdatePartner(partner))
                RegistrationResult.Success(sessionToken, patientId, partner)
            }
            is ServiceResponse.Unauthorized -> RegistrationResult.Failure(RegistrationError.NONCE_ERROR)
            is ServiceResponse.Timeout -> RegistrationResult.Failure(RegistrationError.NONCE_EXPIRED)
            else -> RegistrationResult.Failure(RegistrationError.valueOf(networkError(response)))
        }

    // The model takes actions on the main thread only.
    private suspend fun dispatch(vararg actions: Action) =
        withContext(Dispatchers.Main.immediate) { model.dispatchAndSave(*actions) }
}

/**
 * The name of the network error a failed call stands for; each error enum of AuthRepository and
 * DobRepository has a constant of that name.
 */
internal fun networkError(response: ServiceResponse<*>): String = when (response) {
    is ServiceResponse.NoInternet -> NetworkError.NO_NETWORK_CONNECTION
    is ServiceResponse.ConnectionFailure, is ServiceResponse.Failure -> NetworkError.UNKNOWN_NETWORK_ERROR
    is ServiceResponse.ServerFailure, is ServiceResponse.Empty -> NetworkError.SERVER_ERROR
    else -> NetworkError.FATAL_SERVER_ERROR
}.name
