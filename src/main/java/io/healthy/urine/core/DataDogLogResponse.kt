/*
 * Declares no properties, so nothing is read from the log upload's response body.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
class DataDogLogResponse
