/*
 * Defines the bubble kinds a chat holds, all Serializable so a session's item list can be saved
 * and restored; the view holders read the flags, which the session and adapter change after
 * insertion.
 */
package unnamed

import java.io.Serializable

/**
 * One bubble of the chat. Consecutive bot bubbles (text, image, video) form a group; the session
 * sets each one's place in it, and ChatAdapter.resetItemFlag turns that into isLastInGroup.
 */
abstract class ChatItem : Serializable {
    var groupPosition: GroupPosition = GroupPosition.SINGLE

    enum class GroupPosition { SINGLE, FIRST, MIDDLE, MIDDLE_REPLACING, LAST }
}

/** The bot is writing. */
class TypingItem : ChatItem()

/**
 * A bot text. With a replacement, the bubble shows text while isReplacing and the replacement
 * once the next bubble comes.
 */
class TextItem(val text: String, val replacement: String? = null) : ChatItem() {
    var isLastInGroup = true
    /**
     * Starts true only when a replacement exists, so a plain text never swaps; TextViewHolder
     * shows text while true and the replacement after.
     */
    var isReplacing = replacement != null
}

class ImageItem(val imageName: String) : ChatItem() {
    var isLastInGroup = true
}

class VideoItem(val videoName: String) : ChatItem() {
    var isLastInGroup = true
}

class ReplayableVideoItem(val videoName: String) : ChatItem() {
    var isLastInGroup = true
}

/** The user's answer. */
class UserItem(val text: String) : ChatItem()

class SectionItem(val title: String) : ChatItem()

class IconItem(val iconName: String) : ChatItem()

/** A button in the chat; the session sets onClick (again after a restore). */
class ButtonItem(val text: String, val trigger: String, val payload: String?) : ChatItem() {
    /**
     * Transient, so a restored ButtonItem has no click until it is set again, and a tap meanwhile
     * does nothing.
     */
    @Transient var onClick: (() -> Unit)? = null
}

/** A result with its value and level; info is what a tap on its info mark shows. */
class RangedResultItem(val name: String, val value: String, val level: String, val info: String?) : ChatItem()
