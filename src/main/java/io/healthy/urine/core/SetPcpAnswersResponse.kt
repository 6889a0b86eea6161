/*
 * Serializable type with no properties, so none of this reply's fields are kept.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
class SetPcpAnswersResponse
