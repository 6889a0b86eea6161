/*
 * Maps the troubleshooting chat's triggers to screen actions or to order status changes, and
 * shares the chat through a ChatHolder.
 */
package unnamed

import android.content.Context
import io.healthy.dip.troubleshooting.TroubleshootingRepository
import io.healthy.urine.model.Model
import io.healthy.urine.model.toggleChatSound
import kotlinx.coroutines.launch

/** The troubleshooting screen, as its chat drives it. */
interface TroubleshootingView {
    fun onCancelClick()
    fun onSupportClick()
    fun onFlowCompleted()
}

/** Holds the chat session a screen shows. */
class ChatHolder {
    var session: ChatSession? = null
}

object ChatStoreFactory {
    @JvmStatic
    fun create(context: Context) = ChatHolder()
}

/**
 * The troubleshooting chat: its triggers open support, ask to cancel, finish the flow, or give the
 * current order a status, kept by the order store and sent to the server.
 */
class TroubleshootingViewModel(
    val model: Model,
    val appInfo: AppInfoProvider,
    private val repository: TroubleshootingRepository,
    val analytics: Analytics,
    private val orderStore: OrderStore,
    val chatTracker: ChatTracker,
    val chatHolder: ChatHolder,
) : ChatSession.Listener {
    /**
     * Must be set before initChat, which hands it to the holder; reading it unset throws.
     */
    lateinit var chat: ChatState
    var listener: TroubleshootingView? = null

    fun initChat() {
        chatHolder.session = chat
    }

    override fun toggleSound() = model.toggleChatSound(analytics)

    /**
     * Unknown trigger names are ignored.
     */
    override fun onTrigger(triggerName: String, payload: Any?) {
        when (triggerName) {
            SUPPORT_TRIGGER -> listener?.onSupportClick()
            CANCEL_TRIGGER -> listener?.onCancelClick()
            DONE_TRIGGER -> listener?.onFlowCompleted()
            // The payload must be a String naming an ExamStatus constant; anything else throws on
            // the cast or in valueOf.
            ORDER_STATUS_TRIGGER -> updateOrderStatus(CurrentOrder.ExamStatus.valueOf(payload as String))
        }
    }

    private fun updateOrderStatus(status: CurrentOrder.ExamStatus) {
        // With no current order, the status is neither stored nor sent.
        val orderId = orderStore.currentOrder?.orderId ?: return
        // The local status changes first. The server call then runs in the background and its
        // result is only logged, so a failed send leaves the local status as set.
        orderStore.updateStatus(status)
        AppScopes.scope.launch {
            val result = repository.updateOrderStatus(orderId, status.toApiString())
            AppLog.info("Order status $status sent: $result")
        }
    }

    companion object {
        const val SUPPORT_TRIGGER = "TROUBLESHOOTING_SUPPORT_TRIGGER"
        const val CANCEL_TRIGGER = "TROUBLESHOOTING_CANCEL_TRIGGER"
        const val DONE_TRIGGER = "TROUBLESHOOTING_DONE_TRIGGER"
        const val ORDER_STATUS_TRIGGER = "TROUBLESHOOTING_ORDER_STATUS_TRIGGER"
    }
}
