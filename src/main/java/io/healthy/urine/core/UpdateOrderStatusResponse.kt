/*
 * Serializable class without fields, so nothing from the reply is kept.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

@Serializable
class UpdateOrderStatusResponse
