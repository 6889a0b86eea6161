/*
 * Sends the date of birth to the server's identity check and maps the response to a DobResult. A
 * success echoes the submitted date back, a bad request is a mismatch, and every other response
 * goes through networkError.
 */
package io.healthy.dip.dob

import io.healthy.dip.authentication.networkError
import io.healthy.dip.dob.DobRepository.DobError
import io.healthy.dip.dob.DobRepository.DobResult
import io.healthy.urine.core.NetworkService.ServiceResponse
import unnamed.PatientIdentityRequest
import unnamed.Server

/**
 * Checks the signed-in patient's date of birth with the server; a date the server refuses is
 * WRONG_DOB.
 */
class ServerDobRepository(private val server: Server) : DobRepository {
    /**
     * For any other response, networkError must give the name of a DobError constant, or valueOf
     * throws IllegalArgumentException.
     */
    override suspend fun submitDateOfBirth(dateOfBirth: String): DobResult =
        when (val response = server.verifyPatientIdentity(PatientIdentityRequest(dateOfBirth))) {
            is ServiceResponse.SuccessResponse -> DobResult.Success(dateOfBirth)
            is ServiceResponse.BadRequest -> DobResult.Failure(DobError.WRONG_DOB)
            else -> DobResult.Failure(DobError.valueOf(networkError(response)))
        }
}
