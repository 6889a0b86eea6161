/*
 * Renders a chat as a RecyclerView list, turning each item class into a view type number in
 * getItemViewType and that number into a holder and layout in onCreateViewHolder, so the two
 * tables must stay in step. One player is shared: it is created on attach or in loadVideo, and on
 * bind it goes only to a video holder whose item names the video currently loaded. loadVideo
 * records that name and adds a listener whose callback clears it again. chatStyle must be set
 * before the first holder is created, and resetItemFlag recomputes grouping flags and reports
 * whether an item changed.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import io.healthy.dip.R
import io.healthy.shared.views.RangedResultView

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * lateinit and read in onCreateViewHolder, so it must be assigned before the list first lays
     * out.
     */
    lateinit var chatStyle: ScreenPolicy
    /**
     * Called with the item when a ranged result's info view is clicked and when a replayable video
     * holder reports it failed to load its player.
     */
    var messageCallback: ((ChatItem) -> Unit)? = null
    /**
     * Read directly by every callback; a caller that changes it must send the matching notify
     * call.
     */
    var chatItems: MutableList<ChatItem> = mutableListOf()
    private var recyclerView: RecyclerView? = null
    private var currentVideoName: String? = null
    private var player: SimpleExoPlayer? = null

    override fun getItemCount() = chatItems.size

    /**
     * Each holder gets chatStyle applied once at creation; user, icon and button items share
     * SimpleViewHolder with different second arguments.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        (when (viewType) {
            0 ->
                TypingViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_typing_bubble))
            1 ->
                TextViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_text_bubble))
            2 ->
                ImageViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_image_bubble))
            3 ->
                VideoViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_video_bubble))
            4 ->
                ReplayableVideoViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_replayable_video_bubble))
            5 ->
                SimpleViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_user_bubble), 2)
            6 ->
                SectionViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_section))
            7 ->
                SimpleViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_icon), 1)
            8 ->
                SimpleViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_button), 0)
            9 ->
                RangedResultViewHolder(ChatUtils.inflateItem(parent, R.layout.chat_recycler_item_ranged_result))
            else -> throw IllegalStateException("Unsupported view type: $viewType")
        }).apply { applyStyle(screenPolicy = chatStyle) }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder from onCreateViewHolder must be a ChatViewHolder or this cast throws; the
        // item casts below rely on the type table matching holder to item class.
        val viewHolder = holder as ChatViewHolder
        if (viewHolder is RangedResultViewHolder) {
            val item = chatItems[position] as RangedResultItem
            viewHolder.itemView.findViewById<RangedResultView>(R.id.rangedResultView).apply {
                setInfoClickListener(
                    callback = {
                        messageCallback?.invoke(item)
                    }
                )
            }
        } else if (viewHolder is VideoViewHolder) {
            val item = chatItems[position] as VideoItem
            // A holder whose item is not the loaded video gets null, so a recycled holder does not
            // keep the player from an earlier video.
            viewHolder.player = player.takeIf { item.videoName == currentVideoName }
        } else if (viewHolder is ReplayableVideoViewHolder) {
            val item = chatItems[position] as ReplayableVideoItem
            viewHolder.player = player.takeIf { item.videoName == currentVideoName }
            viewHolder.failedToLoadPlayerCallback = {
                messageCallback?.invoke(item)
            }
        }
        // Runs after the player and callbacks are set, so bind sees them.
        viewHolder.bind(chatItem = chatItems[position])
    }

    /**
     * For example a TextItem yields 1, which onCreateViewHolder turns into a TextViewHolder with
     * the text bubble layout.
     */
    override fun getItemViewType(position: Int) =
        chatItems[position].run {
            when (this) {
                is TypingItem -> 0
                is TextItem -> 1
                is ImageItem -> 2
                is VideoItem -> 3
                is ReplayableVideoItem -> 4
                is UserItem -> 5
                is SectionItem -> 6
                is IconItem -> 7
                is ButtonItem -> 8
                is RangedResultItem -> 9
                else -> throw IllegalStateException("$this has no ui type for the recycler adapter")
            }
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView

        // The player is created once and kept across detach and reattach.
        if (player == null) {
            player =
                ChatUtils.createPlayer(recyclerView)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // With no list attached, updateItemAt returns null and loadVideo does nothing.
        this.recyclerView = null
    }

    /**
     * Returns null while detached. The result of findViewHolderForAdapterPosition must be a
     * ChatViewHolder, or the cast throws.
     */
    fun updateItemAt(position: Int, item: ChatItem): Unit? =
        recyclerView?.let { recyclerView ->
            (recyclerView.findViewHolderForAdapterPosition(position) as ChatViewHolder)
                .refresh(chatItem = item)
        }

    /**
     * Holders get the player only on their next bind, since nothing here notifies the adapter.
     */
    fun loadVideo(videoToLoad: String) {
        if (player == null) {
            player = recyclerView?.let { ChatUtils.createPlayer(it) }
        }
        // While detached nothing is loaded and currentVideoName is left as it was.
        recyclerView?.let { recyclerView ->
            player?.let { player ->
                val mediaSource = prepareVideo(view = recyclerView, videoToLoad = videoToLoad)

                player.setMediaSource(mediaSource)
                player.prepare()
            }
            // Set before any later bind, so the holder whose item has this name receives the
            // player.
            currentVideoName = videoToLoad
            // A further listener is added on each call to loadVideo.
            player?.let { player ->
                player.playWhenReady = true
                // Clears the current video name once the listener reports back
                player.addListener(PlayerEventListener(player) { currentVideoName = null })
            }
        }
    }

    private fun prepareVideo(view: View, videoToLoad: String): ProgressiveMediaSource {
        // The source is opened here to resolve its uri and closed again, and the factory returns
        // this same instance for every request. A null uri makes checkNotNull throw
        // IllegalStateException.
        val dataSource = RawResourceDataSource(view.context)
        // The raw resource id is looked up by the video's name in the view's resources.
        dataSource.open(DataSpec(RawResourceDataSource.buildRawResourceUri(with(AppUtils) { view.getResourceId(videoToLoad, "raw") })))
        val dataSourceFactory = DataSource.Factory { dataSource }
        val uri = checkNotNull(dataSource.uri) { "loadVideo - uri is null" }
        dataSource.close()
        // The media item uses the uri resolved above, and the factory hands back the
        // already-closed source.
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
    }

    /**
     * Positions FIRST, MIDDLE and MIDDLE_REPLACING count as grouped, so isLastInGroup becomes
     * false, and any other position makes it true; the result is true when the flag flips.
     * Example: a TextItem at MIDDLE with isLastInGroup true becomes false and returns true; other
     * item classes are left as is and return false.
     */
    fun resetItemFlag(chatItem: ChatItem): Boolean {
        val isGrouped = chatItem.groupPosition in listOf(
            ChatItem.GroupPosition.FIRST,
            ChatItem.GroupPosition.MIDDLE,
            ChatItem.GroupPosition.MIDDLE_REPLACING,
        )
        var changed = false
        when (chatItem) {
            is TextItem -> {
                // && binds tighter than ||, so a text item also counts as changed when it has a
                // replacement and was replacing; isReplacing is then cleared whatever its old
                // value.
                changed = chatItem.isLastInGroup == isGrouped || chatItem.replacement != null && chatItem.isReplacing
                chatItem.isLastInGroup = !isGrouped
                chatItem.isReplacing = false
            }
            is ImageItem -> {
                changed = chatItem.isLastInGroup == isGrouped
                chatItem.isLastInGroup = !isGrouped
            }
            is VideoItem -> {
                changed = chatItem.isLastInGroup == isGrouped
                chatItem.isLastInGroup = !isGrouped
            }
            is ReplayableVideoItem -> {
                changed = chatItem.isLastInGroup == isGrouped
                chatItem.isLastInGroup = !isGrouped
            }
            else -> {
            }
        }
        return changed
    }
}
