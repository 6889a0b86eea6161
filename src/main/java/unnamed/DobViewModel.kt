/*
 * Drives the date-of-birth check. A scripted chat and the date entry share one DobFlowConfig,
 * whose entry says which of them is shown. Chat triggers arrive in onTrigger, and a coroutine
 * sends each submitted date to the repository. The outcome goes back to the chat as an event, and
 * the screen and date entry hear of changes through two DobEventListener slots. The file also
 * plays looping raw videos in a PlayerView.
 */
package unnamed

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import io.healthy.dip.dob.DobFlowConfig
import io.healthy.dip.dob.DobFlowConfig.EntryPoint
import io.healthy.dip.dob.DobRepository
import io.healthy.dip.dob.DobRepository.DobError
import io.healthy.dip.dob.DobRepository.DobResult
import io.healthy.dip.dob.LoadingState
import io.healthy.urine.model.Model
import io.healthy.urine.model.toggleChatSound
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The views of the date-of-birth check: the screen (listener) and the date entry (eventListener).
 * Each reacts to the calls it needs.
 */
interface DobEventListener {
    fun refreshState() {}
    fun showChatDialog() {}
    fun updateContainerVisibility() {}
    /** The date of birth is confirmed and the user goes on. */
    fun onVerified() {}
}

/**
 * The date-of-birth check: the DOB chat (chat_input_dob) asks for the date (DOB_CONTINUE_TRIGGER
 * opens the date entry); the date goes to the DobRepository; a matching date sends
 * DOB_VERIFIED_EVENT, a wrong one DOB_WRONG_EVENT to the chat, and a check that could not be made
 * leaves the date entry FAILED for the user to try again. DOB_DONE_TRIGGER goes on.
 */
class DobViewModel(
    val model: Model,
    val appInfo: AppInfoProvider,
    val analytics: Analytics,
    chatTracker: ChatTracker,
    private val repository: DobRepository,
    private val scope: CoroutineScope = AppScopes.scope,
) : ChatSession.Listener {
    val state = DobFlowConfig()
    var listener: DobEventListener? = null
    var eventListener: DobEventListener? = null
    /**
     * The script comes from the raw JSON chat_input_dob, and sound starts from the model's current
     * setting.
     */
    private val chat = ScriptedChatSession(ChatInputConfig(appInfo.loadRawJson("chat_input_dob")), chatTracker, analytics.eventSource, model.state.scanFlowState.isSoundOn)

    /**
     * Routes chat triggers to this object and exposes the chat to views through the shared state.
     */
    init {
        chat.listener = this
        state.chatSession = chat
    }

    fun getViewState() = state

    fun enterDob(dateOfBirth: String?) {
        // A null date is ignored, and the loading state stays as it was.
        dateOfBirth ?: return
        state.loadingState = LoadingState.LOADING
        eventListener?.refreshState()
        scope.launch {
            val result = repository.submitDateOfBirth(dateOfBirth)
            // Only a failure other than WRONG_DOB gives FAILED. A success and a wrong date both
            // end IDLE, because both are answered in the chat.
            state.loadingState = if (result is DobResult.Success || (result as DobResult.Failure).error == DobError.WRONG_DOB) LoadingState.IDLE else LoadingState.FAILED
            eventListener?.refreshState()
            // On FAILED the entry stays on the date screen, so the user can submit again.
            if (state.loadingState == LoadingState.IDLE) {
                chat.sendEvent(if (result is DobResult.Success) "DOB_VERIFIED_EVENT" else "DOB_WRONG_EVENT")
                show(EntryPoint.CHAT)
            }
        }
    }

    fun back() = goBack()

    /** From the date entry back to the chat, which asks again. */
    fun goBack() {
        chat.sendEvent("DOB_BACK_EVENT")
        show(EntryPoint.CHAT)
    }

    fun proceed() {
        listener?.onVerified()
    }

    /**
     * restore reads back the same two keys, "entry" and "chat".
     */
    fun snapshot(): Serializable = hashMapOf("entry" to state.entry, "chat" to chat.save())

    /**
     * Sets the entry without calling updateContainerVisibility; the casts throw if saved is not a
     * map of that shape.
     */
    fun restore(saved: Serializable) {
        val map = saved as Map<*, *>
        state.entry = map["entry"] as EntryPoint
        chat.restore(map["chat"] as Serializable)
    }

    override fun toggleSound() = model.toggleChatSound(analytics)

    override fun onTrigger(triggerName: String, payload: Any?) {
        when (triggerName) {
            "DOB_CONTINUE_TRIGGER" -> show(EntryPoint.DOB)
            "DOB_DONE_TRIGGER" -> proceed()
        }
    }

    private fun show(entry: EntryPoint) {
        state.entry = entry
        listener?.updateContainerVisibility()
    }
}

/** Plays a raw video (by name) in the view, over and over. */
fun PlayerView.playVideo(name: String) {
    // Reuses the view's SimpleExoPlayer, or builds one and attaches it; a player of any other type
    // is replaced.
    val player = player as? SimpleExoPlayer ?: SimpleExoPlayer.Builder(context).build().also { player = it }
    val id = with(AppUtils) { getResourceId(name, "raw") }
    player.setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(id)))
    // REPEAT_MODE_ALL restarts the item when it ends, so the video loops.
    player.repeatMode = Player.REPEAT_MODE_ALL
    player.prepare()
    player.playWhenReady = true
}

fun PlayerView.pausePlayer() {
    // Stops playback but keeps the player and its position; does nothing when no player is set.
    player?.playWhenReady = false
}
