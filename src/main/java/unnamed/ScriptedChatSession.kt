/*
 * Drives a JSON chat script on the main thread and keeps its place as a group name plus an index
 * into that group. Every step runs through the one stepper Runnable, and schedule reposts it so
 * that at most one step is pending. Shown items advance the index and queue the next step after a
 * pause. Open inputs and waits leave the loop idle until choose, submitText, sendEvent or a
 * timeout runs it again. Items change through add and remove, which notify the observer, except in
 * restoreState, which replaces them and sends onReset.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.io.Serializable
import org.json.JSONObject
import unnamed.ChatItem.GroupPosition

/** The chat session the screens build (as ChatState). */
typealias ChatState = ScriptedChatSession

/**
 * Runs a chat script (ChatInputConfig) step by step. Each step is a JSON object with a "type":
 * - "text" {"text", "replacement"?}: a bot bubble, after a moment of the typing bubble;
 * - "image" {"image"}, "icon" {"icon"} (drawable names), "section" {"text"},
 *   "video" / "replayableVideo" {"video"} (raw resource names);
 * - "rangedResult" {"name", "value", "level", "info"?}: left out when a value is missing;
 * - "button" {"text", "trigger", "payload"?}: a bubble that fires its trigger when tapped;
 * - "options" {"options": [{"text", "trigger"?, "value"?, "group"?}], "key"?}: waits for a pick,
 *   fires the option's trigger with its value (or text) and goes on to its group;
 * - "freeText" {"hint"?, "required"? (true), "pattern"?, "error"?, "trigger"?, "key"?, "until"?}:
 *   waits for a text the rules accept and fires the trigger with it; with "until" the input stays
 *   open for more tries until that event comes;
 * - "trigger" {"trigger", "payload"?}: fires a trigger;
 * - "wait" {"events": {"EVENT": "group" or ""}, "timeout"? ms, "timeoutTrigger"?}: goes on when one
 *   of the events has come (looked for in the order written, earlier ones count), to its group;
 *   while it waits, the timeout trigger fires after each timeout;
 * - "goto" {"group"}: a group, or a condition that picks one.
 * Texts are filled in from the config's values. A group name "" means the next step.
 */
class ScriptedChatSession(
    private val config: ChatInputConfig,
    private val tracker: ChatTracker,
    private val eventSource: ChatEventSource,
    soundOn: Boolean,
) : ChatSession {
    @JvmField var listener: ChatSession.Listener? = null
    override var observer: ChatSession.Observer? = null
    override val items: MutableList<ChatItem> = ArrayList()
    override var input: ChatInput? = null
        private set
    override var soundOn = soundOn
        private set

    private var group = "start"
    /**
     * Holds each received event name once until a wait or an until consumes it, so an event sent
     * before its step is reached still counts later.
     */
    private var index = 0
    private val events = ArrayList<String>()
    /**
     * True while the typing bubble is showing; the next step() then swaps it for the current text
     * step's bubble.
     */
    private var typing = false
    private var timing = false
    private var active = false
    private val handler = Handler(Looper.getMainLooper())
    private val stepper = Runnable { step() }
    private val timeout = Runnable { onTimeout() }

    override fun start() {
        // A second start while running does nothing, so it cannot queue a duplicate step.
        if (active) return
        active = true
        schedule(0)
    }

    override fun stop() {
        active = false
        timing = false
        handler.removeCallbacks(stepper)
        handler.removeCallbacks(timeout)
        // The text step's index has not advanced yet, so a later start shows the typing bubble
        // again before that text.
        if (typing) {
            typing = false
            remove(items.indexOfLast { it is TypingItem })
        }
    }

    override fun choose(option: Int) {
        val step = asking("options") ?: return
        val picked = step.getJSONArray("options").getJSONObject(option)
        val text = config.text(picked.getString("text"))
        // Without a value, the shown text doubles as the payload.
        val value = picked.optString("value").ifEmpty { null }?.let(config::text) ?: text
        answer(step, text, value, picked.optString("trigger"), picked.optString("group"), false)
    }

    /**
     * Returns the error text to show, or null both when the text was accepted and when no
     * free-text input is open.
     */
    override fun submitText(text: String): String? {
        val step = asking("freeText") ?: return null
        val answer = text.trim()
        val pattern = step.optString("pattern")
        // Regex.matches needs the whole trimmed answer to match: with the pattern \d+, " 42 "
        // passes as 42, but 4a returns the error text.
        if (answer.isEmpty() && step.optBoolean("required", true) ||
            pattern.isNotEmpty() && !Regex(pattern).matches(answer)
        ) {
            return config.text(step.optString("error"))
        }
        // With until set, the input stays open and the index stays put, so ask keeps the field up
        // until that event comes.
        answer(step, answer, answer, step.optString("trigger"), "", step.optString("until").isNotEmpty())
        return null
    }

    override fun showInfo(item: ChatItem) {
        if (item is RangedResultItem && item.info != null) add(TextItem(item.info))
    }

    override fun toggleSound() {
        soundOn = !soundOn
        listener?.toggleSound()
    }

    override fun sendEvent(event: ChatSession.Event) {
        if (event.name !in events) events.add(event.name)
        // While typing, a pending step is due to show the text, and scheduling now would replace
        // it and cut the typing pause short.
        if (!typing) schedule(0)
    }

    /**
     * The typing bubble is left out, because the saved index still points at its text step, which
     * shows the bubble again.
     */
    override fun saveState(): Serializable =
        Snapshot(ArrayList(items.filterNot { it is TypingItem }), group, index, ArrayList(events))

    override fun restoreState(state: Serializable) {
        val snapshot = state as Snapshot
        handler.removeCallbacks(stepper)
        typing = false
        input = null
        items.clear()
        items.addAll(snapshot.items)
        // Restored buttons get click handlers that fire through this session.
        items.filterIsInstance<ButtonItem>().forEach(::attach)
        group = snapshot.group
        index = snapshot.index
        events.clear()
        events.addAll(snapshot.events)
        observer?.onReset()
        observer?.onInputChanged()
        // input was cleared, so an options or freeText step reopens its input when this step runs.
        schedule(0)
    }

    private fun schedule(delay: Long) {
        if (!active) return
        // Dropping any pending step first keeps at most one queued.
        handler.removeCallbacks(stepper)
        handler.postDelayed(stepper, delay)
    }

    private fun step() {
        // This is the second call for a text step, after TYPING_MILLIS, and it replaces the typing
        // bubble with the text.
        if (typing) return showText()
        val step = config.step(group, index) ?: return
        when (step.optString("type")) {
            "text" -> {
                typing = true
                add(TypingItem())
                schedule(TYPING_MILLIS)
            }
            "image" -> show(ImageItem(text(step, "image")))
            "icon" -> show(IconItem(text(step, "icon")))
            "section" -> show(SectionItem(text(step, "text")))
            "video" -> show(VideoItem(text(step, "video")))
            "replayableVideo" -> show(ReplayableVideoItem(text(step, "video")))
            "button" -> show(ButtonItem(text(step, "text"), step.getString("trigger"), payload(step)).also(::attach))
            "rangedResult" -> rangedResult(step)?.let(::show) ?: run { index++; schedule(0) }
            "options", "freeText" -> ask(step)
            "trigger" -> {
                // The index moves on before firing, so whatever the listener does in response
                // already sees the next step.
                index++
                fire(step.getString("trigger"), payload(step))
                schedule(0)
            }
            "wait" -> wait(step)
            "goto" -> {
                go(step.getString("group"))
                schedule(0)
            }
            else -> throw IllegalArgumentException("Unknown chat step in $group: $step")
        }
    }

    private fun showText() {
        typing = false
        remove(items.indexOfLast { it is TypingItem })
        val step = config.step(group, index)!!
        show(TextItem(text(step, "text"), step.optString("replacement").ifEmpty { null }?.let(config::text)))
    }

    private fun show(item: ChatItem) {
        index++
        add(item)
        schedule(PAUSE_MILLIS)
    }

    private fun ask(step: JSONObject) {
        val until = step.optString("until")
        // An until event that has already come closes the input and is consumed; this check runs
        // again on every step() while the input is open.
        if (until.isNotEmpty() && events.remove(until)) {
            input = null
            observer?.onInputChanged()
            index++
            schedule(PAUSE_MILLIS)
            return
        }
        // A step() caused by an event while the input is open only checks until again, so the
        // question is not shown or tracked twice.
        if (input != null) return
        val options = step.optJSONArray("options")?.let { array ->
            (0 until array.length()).map { config.text(array.getJSONObject(it).getString("text")) }
        }
        input = ChatInput(options ?: emptyList(), step.optString("hint").ifEmpty { null }?.let(config::text))
        tracker.questionShown()
        observer?.onInputChanged()
    }

    private fun answer(step: JSONObject, shown: String, payload: String, trigger: String, target: String, keepOpen: Boolean) {
        add(UserItem(shown))
        // The key is taken before the index changes, so the default names the question's own
        // position, such as start.3.
        tracker.answered(eventSource, step.optString("key").ifEmpty { "$group.$index" }, shown)
        if (!keepOpen) {
            input = null
            observer?.onInputChanged()
            if (target.isEmpty()) index++ else go(target)
        }
        if (trigger.isNotEmpty()) fire(trigger, payload)
        schedule(PAUSE_MILLIS)
    }

    private fun wait(step: JSONObject) {
        val waited = step.getJSONObject("events")
        // Events are checked in the order the step lists them, not in the order they arrived.
        val event = waited.keys().asSequence().firstOrNull { it in events }
        if (event == null) {
            val every = step.optLong("timeout")
            if (every > 0 && !timing) {
                timing = true
                handler.postDelayed(timeout, every)
            }
            return
        }
        events.remove(event)
        timing = false
        handler.removeCallbacks(timeout)
        go(waited.optString(event))
        schedule(0)
    }

    private fun onTimeout() {
        timing = false
        val step = config.step(group, index) ?: return
        // A wait with a timeout must name timeoutTrigger, or getString throws here.
        fire(step.getString("timeoutTrigger"), null)
        // Running the wait again posts the timeout again, so the trigger repeats every timeout ms
        // until an event ends the wait.
        schedule(0)
    }

    private fun go(name: String) {
        val target = config.resolve(name)
        // An empty resolved name means the next step of the current group, as when a wait maps an
        // event to "".
        if (target.isEmpty()) {
            index++
            return
        }
        require(config.hasGroup(target)) { "No chat group $target" }
        group = target
        index = 0
    }

    private fun fire(trigger: String, payload: Any?) {
        tracker.triggered(eventSource, trigger)
        listener?.onTrigger(trigger, payload)
    }

    private fun rangedResult(step: JSONObject): RangedResultItem? {
        val value = config.fill(step.getString("value")) ?: return null
        val level = config.fill(step.optString("level")) ?: return null
        val info = step.optString("info").ifEmpty { null }?.let(config::text)
        return RangedResultItem(text(step, "name"), value, level, info)
    }

    private fun add(item: ChatItem) {
        val last = items.lastOrNull()
        // Bot items in a row form a group. The previous item becomes FIRST if it stood alone, or
        // MIDDLE (MIDDLE_REPLACING for a replacing text) if it ended a group, and the new item
        // becomes LAST. Three texts in a row end as FIRST, MIDDLE, LAST.
        if (item.isBot() && last != null && last.isBot()) {
            last.groupPosition = when {
                last.groupPosition != GroupPosition.LAST -> GroupPosition.FIRST
                last is TextItem && last.isReplacing -> GroupPosition.MIDDLE_REPLACING
                else -> GroupPosition.MIDDLE
            }
            item.groupPosition = GroupPosition.LAST
        }
        items.add(item)
        observer?.onItemInserted(items.lastIndex)
    }

    private fun remove(position: Int) {
        items.removeAt(position)
        observer?.onItemRemoved(position)
    }

    private fun attach(button: ButtonItem) {
        button.onClick = { fire(button.trigger, button.payload ?: button.text) }
    }

    /** The current step when it is an input of this type that is open. */
    private fun asking(type: String) = config.step(group, index)?.takeIf { input != null && it.optString("type") == type }

    private fun text(step: JSONObject, name: String) = config.text(step.getString(name))

    private fun payload(step: JSONObject) = step.optString("payload").ifEmpty { null }?.let(config::text)

    /**
     * Only these kinds join bubble groups, so buttons, sections, icons, results and user replies
     * end a run.
     */
    private fun ChatItem.isBot() = this is TextItem || this is ImageItem || this is VideoItem || this is ReplayableVideoItem

    private class Snapshot(
        val items: ArrayList<ChatItem>,
        val group: String,
        val index: Int,
        val events: ArrayList<String>,
    ) : Serializable

    private companion object {
        const val TYPING_MILLIS = 800L
        const val PAUSE_MILLIS = 400L
    }
}
