/*
 * Gives each chat bubble kind a RecyclerView holder. bind casts the item to the kind its holder
 * expects, so a holder given another item type throws ClassCastException. Group flags become the
 * bottom margin, and the two video holders draw the shared player only while they hold it.
 * applyStyle colours bot and user bubbles from a ScreenPolicy; image, video, section and result
 * holders keep their layout's look.
 */
package unnamed

import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import io.healthy.dip.R
import io.healthy.shared.views.RangedResultView

/** A chat bubble's holder: bind shows an item, refresh shows its changed flags, applyStyle colours it. */
abstract class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(chatItem: ChatItem)

    /**
     * By default a refresh is a full bind; a subclass may override it to update only changed
     * flags.
     */
    open fun refresh(chatItem: ChatItem) = bind(chatItem)

    open fun applyStyle(screenPolicy: ScreenPolicy) {}

    /** A bot bubble in its policy's colours. */
    protected fun styleBotBubble(bubble: TextView, screenPolicy: ScreenPolicy) {
        with(AppUtils) { bubble.setRippleBackground(screenPolicy.botBubbleColor, R.dimen.chat_bubble_radius) }
        bubble.setTextColor(ContextCompat.getColor(bubble.context, screenPolicy.botTextColor))
    }

    /** The last bubble of a group keeps a gap below it; the others sit close to the next. */
    protected fun setLastInGroup(isLastInGroup: Boolean) {
        with(AppUtils) {
            // Only the bottom margin is set; e.g. a text followed by another in its group gets
            // chat_bubble_gap, and the group's last one gets chat_group_gap.
            itemView.setMargins(bottom = itemView.getDimensionPixelSize(if (isLastInGroup) R.dimen.chat_group_gap else R.dimen.chat_bubble_gap))
        }
    }
}

class TypingViewHolder(view: View) : ChatViewHolder(view) {
    override fun bind(chatItem: ChatItem) {}

    override fun applyStyle(screenPolicy: ScreenPolicy) = styleBotBubble(itemView.findViewById(R.id.chatText), screenPolicy)
}

class TextViewHolder(view: View) : ChatViewHolder(view) {
    private val text: TextView = view.findViewById(R.id.chatText)

    override fun bind(chatItem: ChatItem) {
        val item = chatItem as TextItem
        // isReplacing true shows text; false shows the replacement, or text when there is none.
        // E.g. TextItem("Wait", "Done") shows "Wait" until isReplacing is cleared, then "Done".
        text.text = if (item.isReplacing) item.text else item.replacement ?: item.text
        setLastInGroup(item.isLastInGroup)
    }

    override fun applyStyle(screenPolicy: ScreenPolicy) = styleBotBubble(text, screenPolicy)
}

class ImageViewHolder(view: View) : ChatViewHolder(view) {
    private val image: ImageView = view.findViewById(R.id.chatImage)

    override fun bind(chatItem: ChatItem) {
        val item = chatItem as ImageItem
        // The drawable is found by resource name through AppUtils.getDrawableId.
        image.setImageResource(with(AppUtils) { image.getDrawableId(item.imageName) })
        setLastInGroup(item.isLastInGroup)
    }
}

/** Shows the shared player's picture while it holds the player. */
class VideoViewHolder(view: View) : ChatViewHolder(view) {
    var player: SimpleExoPlayer? = null
    private val video: TextureView = view.findViewById(R.id.chatVideo)

    override fun bind(chatItem: ChatItem) {
        // With no player the texture view is left empty; setVideoTextureView sends the player's
        // output here, away from any view that had it.
        player?.setVideoTextureView(video)
        setLastInGroup((chatItem as VideoItem).isLastInGroup)
    }
}

/** A video with a replay mark; without the player, the mark asks for it through failedToLoadPlayerCallback. */
class ReplayableVideoViewHolder(view: View) : ChatViewHolder(view) {
    var player: SimpleExoPlayer? = null
    var failedToLoadPlayerCallback: (() -> Unit)? = null
    private val video: TextureView = view.findViewById(R.id.chatVideo)

    init {
        view.findViewById<View>(R.id.chatReplay).setOnClickListener {
            // With a player the tap replays from the start; without one it calls
            // failedToLoadPlayerCallback, if set, else does nothing.
            player?.run {
                seekTo(0)
                playWhenReady = true
            } ?: failedToLoadPlayerCallback?.invoke()
        }
    }

    override fun bind(chatItem: ChatItem) {
        player?.setVideoTextureView(video)
        setLastInGroup((chatItem as ReplayableVideoItem).isLastInGroup)
    }
}

/** kind 2: the user's answer, 1: an icon, 0: a button. */
class SimpleViewHolder(view: View, private val kind: Int) : ChatViewHolder(view) {
    override fun bind(chatItem: ChatItem) {
        // Any kind other than 2 or 1 binds as a button, not only 0.
        when (kind) {
            2 -> itemView.findViewById<TextView>(R.id.chatText).text = (chatItem as UserItem).text
            1 -> itemView.findViewById<ImageView>(R.id.chatIcon).let { icon ->
                icon.setImageResource(with(AppUtils) { icon.getDrawableId((chatItem as IconItem).iconName) })
            }
            else -> itemView.findViewById<TextView>(R.id.chatButton).let { button ->
                val item = chatItem as ButtonItem
                button.text = item.text
                // The listener reads item.onClick at tap time, so a click set after binding still
                // works.
                button.setOnClickListener { item.onClick?.invoke() }
            }
        }
    }

    override fun applyStyle(screenPolicy: ScreenPolicy) {
        // Only user answers are styled; icons and buttons keep their layout's look.
        if (kind != 2) return
        with(AppUtils) {
            val text = itemView.findViewById<TextView>(R.id.chatText)
            text.setRippleBackground(screenPolicy.userBubbleColor, R.dimen.chat_bubble_radius)
            text.setTextColor(ContextCompat.getColor(text.context, screenPolicy.userTextColor))
        }
    }
}

class SectionViewHolder(view: View) : ChatViewHolder(view) {
    override fun bind(chatItem: ChatItem) {
        itemView.findViewById<TextView>(R.id.chatSection).text = (chatItem as SectionItem).title
    }
}

class RangedResultViewHolder(view: View) : ChatViewHolder(view) {
    override fun bind(chatItem: ChatItem) {
        val item = chatItem as RangedResultItem
        // Only name, value and level are shown; info is not read here.
        itemView.findViewById<RangedResultView>(R.id.rangedResultView).setResult(item.name, item.value, item.level)
    }
}
