/*
 * Starts the support activities from a FragmentActivity and declares what a chat support service
 * offers.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import io.healthy.dip.support.ChatSupportActivity
import io.healthy.dip.support.SupportActivity
import io.healthy.urine.model.Model

/**
 * The support chat service (FreshChatHelper): set up, shown to the user with the user's details,
 * asked whether the support team wrote, and forgotten at sign-out.
 */
interface ChatSupportProvider {
    fun prepare()
    fun present(context: Context?)
    val hasUnreadConversation: Boolean
    fun reset()
}

/**
 * Opens the phone and e-mail support screen. Mid-flow, its back restarts the flow.
 */
fun FragmentActivity.openSupportScreen(midFlow: Boolean = false) {
    // midFlow defaults to false; the flag rides on the intent under ExtraMidFlow.
    startActivity(Intent(this, SupportActivity::class.java).putExtra("ExtraMidFlow", midFlow))
}

/**
 * Opens the same screen with midFlow false.
 */
fun FragmentActivity.showSupport() = openSupportScreen()

/**
 * Opens the support chat screen; the chat itself (provider) reads the user and the order from the
 * model and the order store when it is presented there.
 */
@Suppress("UNUSED_PARAMETER")
fun FragmentActivity.openSupportChat(model: Model, preferences: SessionInfo, serializer: JsonFileStore?, provider: ChatSupportProvider) {
    // Starts the chat activity with no extras.
    startActivity(Intent(this, ChatSupportActivity::class.java))
}
