/*
 * Holds the serializable title, body and one or two button configs for a custom block flow alert.
 * Each button pairs an action and a title with an optional link, and the action enum goes through
 * a custom serializer.
 */
package io.healthy.dip.config

import io.healthy.urine.model.EnumSerializer
import kotlinx.serialization.Serializable

/**
 *  Defines the parameters of a custom block flow alert
 */
@Serializable
data class CustomBlockFlowAlertParams(val title: String,
                                      val body: String,
                                      val primaryButton: BlockFlowButtonConfig,
                                      val secondaryButton: BlockFlowButtonConfig? = null) {
    @Serializable
    data class BlockFlowButtonConfig(val action: Action,
                                     val title: String,
                                     val link: String? = null) {
        @Serializable(with = ActionSerializer::class)
        enum class Action {
            DISMISS,
            SUPPORT,
            LINK
        }

        /**
         * Handed every Action constant through values(), so any constant added to the enum reaches
         * the serializer.
         */
        internal object ActionSerializer : EnumSerializer<Action>(Action.values())
    }
}
