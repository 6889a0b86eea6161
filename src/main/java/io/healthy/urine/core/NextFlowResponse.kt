/*
 * Decoded from the next-flow call. A missing chatDependencies key gives an object with all three
 * dependencies null, so readers must check each one.
 */
package io.healthy.urine.core

import kotlinx.serialization.Serializable

/**
 * The server's decision on the next flow: the chat dependencies of the order and the client
 * settings that change with it.
 */
@Serializable
data class NextFlowResponse(
    val chatDependencies: ChatDependencies = ChatDependencies(),
    val serverProperties: ServerProperties? = null,
) {
    @Serializable
    data class ChatDependencies(
        val instructions: Dependency<String>? = null,
        val analysis: Dependency<Boolean>? = null,
        val symptoms: Dependency<String>? = null,
    )

    /**
     * Each dependency arrives wrapped in an object with a value key, for example {"value": true}
     * for analysis.
     */
    @Serializable
    data class Dependency<T>(val value: T)

    @Serializable
    data class ServerProperties(val surveyUrl: String? = null, val isConsented: Boolean? = null)
}
