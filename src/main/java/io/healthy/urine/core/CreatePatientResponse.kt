package io.healthy.urine.core

import kotlinx.serialization.Serializable

/**
 * The new patient's session, in the same shape as GetSessionTokenResponse.
 */
@Serializable
data class CreatePatientResponse(
    val sessionToken: String,
    val patientId: String,
    val partner: String,
)
