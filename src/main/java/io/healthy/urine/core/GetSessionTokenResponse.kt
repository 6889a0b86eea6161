/*
 * Holds a decoded session token with its patient id and partner; all three fields are required.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
data class GetSessionTokenResponse(
    val sessionToken: String,
    val patientId: String,
    val partner: String,
)
