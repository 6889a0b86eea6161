/*
 * Supplies chat bubble and text colour resources through interface getters that have defaults, so
 * an implementation overrides only what differs. ScreenPolicies is both the DEFAULT policy and the
 * holder of the named ones. The private Named class adds nothing but a name for toString, so every
 * policy shown here yields the default colours.
 */
package unnamed

import androidx.annotation.ColorRes
import io.healthy.dip.R

/**
 * How a screen shows itself: a screen hands one to its base activity's hook, and the chat styles
 * its bubbles with it (ChatAdapter.chatStyle). Each member has the default look.
 */
interface ScreenPolicy {
    @get:ColorRes val botBubbleColor: Int get() = R.color.chat_bot_bubble
    @get:ColorRes val botTextColor: Int get() = R.color.chat_bot_text
    @get:ColorRes val userBubbleColor: Int get() = R.color.chat_user_bubble
    @get:ColorRes val userTextColor: Int get() = R.color.chat_user_text
}

/** The chat style a ChatStyleActivity provides is a screen policy. */
typealias ChatStyle = ScreenPolicy

/** The default policy, and the named ones the screens return. */
object ScreenPolicies : ScreenPolicy {
    /**
     * DEFAULT is the object itself, so it is identical to ScreenPolicies.
     */
    @JvmField val DEFAULT: ScreenPolicy = this
    @JvmField val SYMPTOMS: ScreenPolicy = Named("SYMPTOMS")
    @JvmField val TroubleshootingFlowScreen: ScreenPolicy = Named("TroubleshootingFlowScreen")

    override fun toString() = "DEFAULT"

    private class Named(val name: String) : ScreenPolicy {
        override fun toString() = name
    }
}

/** The chat's background. */
enum class ChatThemes(@ColorRes val background: Int) {
    LIGHT(R.color.chat_background),
    DARK(R.color.chat_background_dark),
}
