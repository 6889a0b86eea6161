/*
 * Drives the chat UI end to end. ChatHostActivity builds a scripted session from the script held
 * in its companion, registers itself as listener and hosts ChatFragment, which shows bubbles,
 * option buttons, a free-text field and a sound switch. The tests click those views, advance the
 * main looper and read back the texts and the triggers the host recorded. The host answers one
 * trigger with an event, so events flow back into the session from a listener. A third test
 * serializes a session's saved state and restores it into a new session before start.
 */
package unnamed

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import io.healthy.dip.R
import io.healthy.urine.model.Model
import io.healthy.urine.model.toggleChatSound
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A screen that hosts the chat, as the app's chat screens do. */
class ChatHostActivity : AppCompatActivity(), ChatFragment.ChatFragmentListener, ChatSession.Listener {
    /**
     * The model persists through the application context and supplies both the starting sound
     * setting and the toggle target.
     */
    val model = Model(PersistenceService(RuntimeEnvironment.getApplication()))
    private val analytics = Analytics()
    /**
     * Every trigger with its payload, in arrival order, for the tests to inspect.
     */
    val triggers = mutableListOf<Pair<String, Any?>>()
    /**
     * Required by ChatFragmentListener and assigned in onCreate before the fragment is added.
     */
    override lateinit var chatSession: ChatSession

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the fragment's views inflate under the app
        // theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // The test must set script before building the activity, or the non-null assertion throws;
        // name fills the {name} placeholder in texts.
        val config = ChatInputConfig(JSONObject(script!!), mapOf("name" to "Ann"))
        chatSession = ScriptedChatSession(config, ChatTracker(), analytics.eventSource, soundOn = model.state.scanFlowState.isSoundOn)
            .also { it.listener = this }
        supportFragmentManager.beginTransaction().add(android.R.id.content, ChatFragment()).commitNow()
    }

    /**
     * Delegates to the model's toggle; the sound test shows this also flips the session's soundOn
     * and the switch label.
     */
    override fun toggleSound() = model.toggleChatSound(analytics)

    override fun onTrigger(triggerName: String, payload: Any?) {
        triggers += triggerName to payload
        // A valid kit code is answered with the event the free-text step waits for, which closes
        // the field; other payloads leave it open.
        if (triggerName == "KIT_TRIGGER" && payload == "ABC123") chatSession.sendEvent("KIT_OK_EVENT")
    }

    companion object {
        /**
         * Static, so each test assigns its own script before the activity is built.
         */
        var script: String? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    init {
        // Gives AppContextHolder the application before any chat object or activity is created.
        AppContextHolder.globalContext = RuntimeEnvironment.getApplication()
    }

    /**
     * Advances five seconds of virtual main-looper time so paced bubbles appear.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /**
     * Collects the text of every TextView depth first, so the list follows view order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun chatShowsBubblesTakesAnswersAndFollowsEvents() {
        ChatHostActivity.script = """{"groups": {
            "start": [
              {"type": "section", "text": "Intro"},
              {"type": "text", "text": "Hello {name}"},
              {"type": "options", "options": [{"text": "Yes", "value": "y", "trigger": "YES_TRIGGER"}, {"text": "No", "group": "no"}]},
              {"type": "freeText", "pattern": "[A-Z]{3}[0-9]{3}", "error": "Six characters", "trigger": "KIT_TRIGGER", "until": "KIT_OK_EVENT"},
              {"type": "wait", "events": {"DONE_EVENT": "end"}}
            ],
            "no": [{"type": "text", "text": "Bye"}],
            "end": [{"type": "text", "text": "Done"}]
        }}"""
        val activity = Robolectric.buildActivity(ChatHostActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.chatRecycler)
        val options = activity.findViewById<ViewGroup>(R.id.chatOptions)
        idle()
        // Only the section and the text with Ann substituted are shown, because the options step
        // is waiting for an answer.
        assertEquals(listOf("Intro", "Hello Ann"), texts(recycler))
        assertEquals(listOf("Yes", "No"), texts(options))

        // Yes carries value y and a trigger, so the listener gets YES_TRIGGER with payload y and
        // the option buttons are removed.
        options.getChildAt(0).performClick()
        idle()
        assertEquals(listOf("YES_TRIGGER" to "y"), activity.triggers)
        assertEquals(0, options.childCount)
        val freeText = activity.findViewById<View>(R.id.chatFreeText)
        assertEquals(View.VISIBLE, freeText.visibility)

        val field = activity.findViewById<EditText>(R.id.freeTextInput)
        // abc fails the pattern of three capitals and three digits: the error text shows and no
        // trigger fires, so the count stays at one.
        field.setText("abc")
        activity.findViewById<View>(R.id.freeTextSend).performClick()
        assertEquals("Six characters", activity.findViewById<TextView>(R.id.freeTextError).text.toString())
        assertEquals(1, activity.triggers.size)

        // ABC123 matches and fires KIT_TRIGGER with the code as payload; the host's reply matches
        // the step's until event and the field hides.
        field.setText("ABC123")
        activity.findViewById<View>(R.id.freeTextSend).performClick()
        idle()
        assertEquals("KIT_TRIGGER" to "ABC123", activity.triggers.last())
        assertEquals(View.GONE, freeText.visibility)

        // The wait step maps DONE_EVENT to the end group, whose text finishes the chat.
        activity.chatSession.sendEvent("DONE_EVENT")
        idle()
        // The chosen option and the typed code stay in the history as user bubbles; the No
        // branch's Bye never appears.
        assertEquals(listOf("Intro", "Hello Ann", "Yes", "ABC123", "Done"), texts(recycler))
    }

    @Test
    fun soundSwitchFollowsTheModel() {
        ChatHostActivity.script = """{"groups": {"start": [{"type": "text", "text": "Hi"}]}}"""
        val activity = Robolectric.buildActivity(ChatHostActivity::class.java).setup().get()
        val sound = activity.findViewById<TextView>(R.id.chatSound)
        // Sound starts on from the model's state, and the switch reads Sound on.
        assertTrue(activity.model.state.scanFlowState.isSoundOn)
        assertEquals("Sound on", sound.text.toString())
        // One click goes through toggleSound to the model, and both the session and the label
        // follow it.
        sound.performClick()
        assertFalse(activity.model.state.scanFlowState.isSoundOn)
        assertFalse(activity.chatSession.soundOn)
        assertEquals("Sound off", sound.text.toString())
    }

    /** A screen recreated from its saved state gets the same bubbles, a working button and the open question. */
    @Test
    fun savedChatGoesOnWhereItStood() {
        val script = JSONObject("""{"groups": {"start": [{"type": "button", "text": "Help", "trigger": "HELP_TRIGGER"},
            {"type": "options", "options": [{"text": "OK"}]}, {"type": "text", "text": "Bye"}]}}""")
        // The first session plays until the options step waits, with the button already shown.
        val first = ScriptedChatSession(ChatInputConfig(script), ChatTracker(), Analytics().eventSource, true)
        first.start()
        idle()
        // The saved state must survive Java serialization before it is handed to a new session.
        val saved = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(first.save()) }.toByteArray()

        val second = ScriptedChatSession(ChatInputConfig(script), ChatTracker(), Analytics().eventSource, true)
        val triggers = mutableListOf<Any?>()
        second.listener = object : ChatSession.Listener {
            override fun toggleSound() {}
            override fun onTrigger(triggerName: String, payload: Any?) { triggers += triggerName }
        }
        // restore is called before start so the session resumes where it stood instead of
        // replaying the start group.
        second.restore(ObjectInputStream(saved.inputStream()).readObject() as Serializable)
        second.start()
        idle()
        // The restored button still fires its trigger, now through the new session's listener.
        second.items.filterIsInstance<ButtonItem>().single().onClick!!()
        assertEquals(listOf("HELP_TRIGGER"), triggers)
        second.choose(0)
        idle()
        // The items are one button, the user's OK answer and the closing text, so restoring did
        // not repeat the button.
        assertEquals(listOf("Help", "OK", "Bye"), second.items.map { (it as? ButtonItem)?.text ?: (it as? UserItem)?.text ?: (it as TextItem).text })
    }
}
