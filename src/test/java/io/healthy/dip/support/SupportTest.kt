/*
 * Exercises the support screen and the chat support path on a fresh component, with a plain
 * FragmentActivity as the screen the support helpers are called from. The helpers only start
 * intents, so each test builds the next activity from the intent the previous one started, as the
 * system would. It then checks what that activity starts in turn: dial and mail intents for the
 * support screen, and a Freshchat conversation carrying the user and order for the chat.
 */
package io.healthy.dip.support

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.freshchat.consumer.sdk.ConversationActivity
import com.freshchat.consumer.sdk.Freshchat
import io.healthy.dip.R
import io.healthy.dip.opening.OpeningActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule
import unnamed.CurrentOrder
import unnamed.openSupportChat
import unnamed.openSupportScreen

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var component: AppComponent
    /**
     * A getter is read at each use, so it follows the component set in setUp and any later change
     * to client state.
     */
    private val clientState get() = component.modelProvider.get().state.clientState

    @Before
    fun setUp() {
        AppContextHolder.globalContext = app
        component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
    }

    /**
     * Any FragmentActivity works here, because the tests only call the support extensions on it
     * and read the intents it starts.
     */
    private fun lobby() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun supportScreenDialsThePhoneAndWritesTheEmail() {
        // Spaces and dashes in the number become hyphens in the shown label, and they are all
        // dropped from the dial URI.
        clientState.supportNumber = "+44 20 7946-0000"
        val lobby = lobby()
        lobby.openSupportScreen()
        val screen = Robolectric.buildActivity(SupportActivity::class.java, shadowOf(lobby).nextStartedActivity).setup().get()
        val extraLink = screen.findViewById<TextView>(R.id.extraSupportLink)
        assertEquals("+44-20-7946-0000", extraLink.text.toString())

        // ACTION_DIAL with a tel URI opens the dialer with the number filled in, without placing a
        // call.
        screen.findViewById<View>(R.id.supportLink).performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+442079460000"), dial.data)

        // SENDTO with a mailto URI limits the handlers to mail apps. The text must contain the
        // supportRequestBody string.
        extraLink.performClick()
        val mail = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        assertArrayEquals(arrayOf("support@company.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(true, mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.getString(R.string.supportRequestBody)))

        // Back just closes the screen; opened mid-flow it restarts the flow instead.
        screen.onBackPressed()
        assertEquals(true, screen.isFinishing)
        // The lobby's next started intent is this new one, because the earlier one was already
        // taken from its queue.
        lobby.openSupportScreen(midFlow = true)
        val midFlow = Robolectric.buildActivity(SupportActivity::class.java, shadowOf(lobby).nextStartedActivity).setup().get()
        midFlow.onBackPressed()
        assertEquals(OpeningActivity::class.java.name, shadowOf(midFlow).nextStartedActivity.component?.className)
    }

    @Test
    fun chatSupportOpensTheConversationWithTheUserAndOrder() {
        // The order id set here is the one expected among Freshchat's user properties.
        component.orderManagerProvider.get().currentOrder = CurrentOrder("order-7")
        val lobby = lobby()
        // Every argument comes from the same component, so the user and order the helper reads are
        // the ones set in this test.
        lobby.openSupportChat(component.modelProvider.get(), component.preferencesProvider.get(),
            component.serializerProvider.get(), component.chatSupportProvider.get())
        val entry = shadowOf(lobby).nextStartedActivity
        assertEquals(ChatSupportActivity::class.java.name, entry.component?.className)
        val chat = Robolectric.buildActivity(ChatSupportActivity::class.java, entry).setup().get()
        // The checks below read the user, the properties and the started conversation that this
        // click leaves behind.
        chat.findViewById<View>(R.id.chatLink).performClick()

        val freshchat = Freshchat.getInstance(app)
        // The external id is the client state's device UUID with a deviceId_ prefix.
        assertEquals("deviceId_${clientState.deviceUuid}", freshchat.user.externalId)
        assertEquals("order-7", freshchat.userProperties["orderId"])
        val conversation = shadowOf(chat).nextStartedActivity
        // The conversation is opened with the single tag dip_e2e.
        assertEquals(listOf("dip_e2e"), conversation.getStringArrayListExtra(ConversationActivity.EXTRA_TAGS))

        val screen = Robolectric.buildActivity(ConversationActivity::class.java, conversation).setup().get()
        screen.findViewById<EditText>(android.R.id.edit).setText("My stick came out blank")
        screen.findViewById<View>(android.R.id.button1).performClick()
        // A second activity built from the same intent must list the sent message first with a
        // You: prefix, so the message outlives the activity it was sent from.
        val reopened = Robolectric.buildActivity(ConversationActivity::class.java, conversation).setup().get()
        val messages = reopened.findViewById<LinearLayout>(android.R.id.list)
        assertEquals("You: My stick came out blank", (messages.getChildAt(0) as TextView).text.toString())
        // After only the user's own message, the conversation counts as read.
        assertEquals(false, component.chatSupportProvider.get().hasUnreadConversation)
    }
}
