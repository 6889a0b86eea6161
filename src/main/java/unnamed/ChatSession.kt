/*
 * The contract between a chat's script runner and its screen: the view reads items and input and
 * observes changes, calls start and stop as it shows and hides, and passes user actions back; the
 * runner talks to the hosting screen through Listener.
 */
package unnamed

import java.io.Serializable

/**
 * A running chat: the bubbles so far, what it waits for from the user, and the way triggers go
 * out to the screen's listener and events come in from it. ChatFragment shows it.
 */
interface ChatSession {
    /** The bubbles so far; ChatAdapter shows this same list. */
    val items: MutableList<ChatItem>

    /** The answer the chat waits for, or null. */
    val input: ChatInput?

    val soundOn: Boolean

    /**
     * A single reference: ChatFragment sets itself here in onStart and null in onStop.
     */
    var observer: Observer?

    /** Runs the script from where it stands (when the chat is shown). */
    fun start()

    /** Holds the script (when the chat is hidden); start goes on from the same step. */
    fun stop()

    /** The user picked an option of the input. */
    fun choose(option: Int)

    /** The user sent a free text: null when taken, else why it is refused ("" when the script says not). */
    fun submitText(text: String): String?

    /** A bubble asked for more (a ranged result's info). */
    fun showInfo(item: ChatItem)

    fun toggleSound()

    fun sendEvent(event: Event)

    fun saveState(): Serializable

    fun restoreState(state: Serializable)

    /**
     * The default forwards to saveState; restore likewise forwards to restoreState.
     */
    fun save() = saveState()

    fun restore(state: Serializable) = restoreState(state)

    /** The screen's side of the chat. */
    interface Listener {
        fun toggleSound()
        fun onTrigger(triggerName: String, payload: Any?)
    }

    /** The view's side: told of each change to items and input. */
    interface Observer {
        fun onItemInserted(position: Int)
        fun onItemRemoved(position: Int)
        fun onReset()
        fun onInputChanged()
    }

    class Event(val name: String)
}

/** What the chat waits for from the user: one of options, or a free text. */
class ChatInput(val options: List<String>, val hint: String?) {
    /**
     * True only when there are no options, so an input with options never shows the text field.
     */
    val isFreeText get() = options.isEmpty()
}

/**
 * Wraps a bare name in an Event.
 */
fun ChatSession.sendEvent(name: String) = sendEvent(ChatSession.Event(name))
