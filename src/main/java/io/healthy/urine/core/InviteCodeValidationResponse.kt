/*
 * Holds the same three required fields as GetSessionTokenResponse: session token, patient id and
 * partner.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class InviteCodeValidationResponse(
    val sessionToken: String,
    val patientId: String,
    val partner: String,
)
