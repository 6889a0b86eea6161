/*
 * Lets a caller wait for the end of one playback: registered on the player, it reacts to the ended
 * state or to an error.
 */
package unnamed

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

/** Calls onDone once, when the player's video ends or fails, and then stops listening. */
class PlayerEventListener(private val player: SimpleExoPlayer, private val onDone: () -> Unit) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) done()
    }

    override fun onPlayerError(error: ExoPlaybackException) = done()

    private fun done() {
        // Removed before onDone runs, so an error that comes after the end cannot call onDone a
        // second time.
        player.removeListener(this)
        onDone()
    }
}
