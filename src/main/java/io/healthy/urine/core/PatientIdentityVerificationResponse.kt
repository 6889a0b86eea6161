package io.healthy.urine.core

import kotlinx.serialization.Serializable

/**
 * Carries no data: a success status means the date of birth matched.
 */
@Serializable
class PatientIdentityVerificationResponse
