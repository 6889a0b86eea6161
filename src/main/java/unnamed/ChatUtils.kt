/*
 * Helpers for inflating chat bubble layouts and for building the video player the bubbles share.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer

object ChatUtils {
    /**
     * attachToRoot is false so the RecyclerView attaches the view itself, while the parent's
     * layout params still apply.
     */
    fun inflateItem(parent: ViewGroup, @LayoutRes layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)

    /** The player the chat's video bubbles share. */
    fun createPlayer(recyclerView: RecyclerView): SimpleExoPlayer =
        SimpleExoPlayer.Builder(recyclerView.context,
            DefaultRenderersFactory(recyclerView.context).setMediaCodecSelector(DecoderInfoFilter())).build()
}
