/*
 * Connects the host activity's ChatSession to a list of bubbles and an input area. The adapter
 * shows the session's item list; between onStart and onStop the fragment observes the session,
 * turning inserts, removals, resets and input changes into adapter notifications, rebuilt inputs
 * and scrolling. User actions go back through choose, submitText, toggleSound and showInfo.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.healthy.dip.R
import io.healthy.shared.chat.views.FreeTextView

/**
 * Shows the chat session of the screen it is in (ChatFragmentListener.chatSession): the bubbles,
 * the options or text field the chat waits for, a sound switch and a close mark.
 */
class ChatFragment : Fragment(), ChatSession.Observer {

    /** The screen that hosts a chat. */
    interface ChatFragmentListener {
        val chatSession: ChatSession

        /** The close mark; by default the screen's own Back. */
        fun onExitRequested() {
            (this as? Activity)?.onBackPressed()
        }
    }

    /** A host that styles the chats in it and takes their close. */
    interface ChatStyleActivity {
        fun notifyBackPressed()
        fun provideChatTheme(): ChatThemes
        fun provideChatStyle(): ChatStyle
    }

    private lateinit var session: ChatSession
    private val adapter = ChatAdapter()
    private lateinit var recycler: RecyclerView
    private lateinit var options: LinearLayout
    private lateinit var freeText: FreeTextView
    private lateinit var sound: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Throws ClassCastException unless the activity implements ChatFragmentListener; the style
        // host is optional, falling back to the light theme and ScreenPolicies.
        val host = requireActivity() as ChatFragmentListener
        val styleHost = activity as? ChatStyleActivity
        session = host.chatSession
        view.setBackgroundResource((styleHost?.provideChatTheme() ?: ChatThemes.LIGHT).background)
        adapter.chatStyle = styleHost?.provideChatStyle() ?: ScreenPolicies
        adapter.chatItems = session.items
        adapter.messageCallback = { item -> onItemMessage(item) }
        recycler = view.findViewById(R.id.chatRecycler)
        recycler.layoutManager = LinearLayoutManager(view.context)
        recycler.adapter = adapter
        options = view.findViewById(R.id.chatOptions)
        freeText = view.findViewById(R.id.chatFreeText)
        // A null refusal means the text was taken and the field clears; an empty one shows the
        // generic refusal string, and any other is shown as given.
        freeText.submitClickListener = { text ->
            val refusal = session.submitText(text)
            if (refusal == null) freeText.clear()
            else freeText.setError(refusal.ifEmpty { getString(R.string.chat_answer_refused) })
        }
        sound = view.findViewById(R.id.chatSound)
        sound.setOnClickListener {
            session.toggleSound()
            showSound()
        }
        view.findViewById<View>(R.id.chatClose).setOnClickListener {
            // notifyBackPressed returns Unit, never null, so onExitRequested runs only when the
            // activity is not a ChatStyleActivity.
            styleHost?.notifyBackPressed() ?: host.onExitRequested()
        }
        showSound()
    }

    override fun onStart() {
        super.onStart()
        // The observer is set before start so bubbles the script adds at once are reported to this
        // view.
        session.observer = this
        // Every bubble but the newest has its group flag recomputed, as onItemInserted does for
        // the bubble before each new one; the newest stays last in its group until another
        // arrives.
        session.items.dropLast(1).forEach { adapter.resetItemFlag(it) }
        adapter.notifyDataSetChanged()
        showInput()
        scrollToEnd()
        session.start()
    }

    override fun onStop() {
        // Cleared before stop so the stopped session reports nothing to a view that is going away.
        session.observer = null
        session.stop()
        super.onStop()
    }

    override fun onDestroyView() {
        // The adapter is a field that outlives the view, so it is detached to let the old
        // RecyclerView go.
        recycler.adapter = null
        super.onDestroyView()
    }

    /** A new bubble: its video starts, the bubble before it takes its place in the group. */
    override fun onItemInserted(position: Int) {
        val item = session.items[position]
        val video = (item as? VideoItem)?.videoName ?: (item as? ReplayableVideoItem)?.videoName
        video?.let { adapter.loadVideo(it) }
        if (position > 0) {
            val previous = session.items[position - 1]
            if (adapter.resetItemFlag(previous)) adapter.updateItemAt(position - 1, previous)
        }
        // A video moves the shared player, so every video bubble binds again.
        if (video != null) adapter.notifyDataSetChanged() else adapter.notifyItemInserted(position)
        // A click sounds only for bot bubbles, not the user's own answers or the typing mark, and
        // only with sound on.
        if (session.soundOn && item !is UserItem && item !is TypingItem) recycler.playSoundEffect(SoundEffectConstants.CLICK)
        scrollToEnd()
    }

    override fun onItemRemoved(position: Int) = adapter.notifyItemRemoved(position)

    override fun onReset() = adapter.notifyDataSetChanged()

    override fun onInputChanged() = showInput()

    private fun onItemMessage(item: ChatItem) {
        // A replayable video takes the shared player back and every bubble rebinds; any other
        // bubble's request goes to showInfo.
        if (item is ReplayableVideoItem) {
            adapter.loadVideo(item.videoName)
            adapter.notifyDataSetChanged()
        } else {
            session.showInfo(item)
        }
    }

    private fun showInput() {
        val input = session.input
        // Rebuilt from scratch on every input change; a null input leaves no buttons and hides the
        // text field.
        options.removeAllViews()
        input?.options?.forEachIndexed { index, text ->
            options.addView(AppCompatButton(requireContext()).apply {
                this.text = text
                setOnClickListener { session.choose(index) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        freeText.visibility = if (input?.isFreeText == true) View.VISIBLE else View.GONE
        freeText.setHint(input?.hint)
    }

    private fun showSound() = sound.setText(if (session.soundOn) R.string.chat_sound_on else R.string.chat_sound_off)

    private fun scrollToEnd() {
        if (adapter.itemCount > 0) recycler.scrollToPosition(adapter.itemCount - 1)
    }
}
