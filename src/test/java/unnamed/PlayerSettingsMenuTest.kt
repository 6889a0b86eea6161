/*
 * Drives the player settings menu through `ClickRouter` and checks the effect on a real
 * `DefaultTrackSelector`. Every menu starts with selection overrides on renderers 1 and 2 over a
 * one-track group. Renderer 1 is registered as audio and renderer 2 as text, so a choice shows up
 * as a removed override or a disabled renderer. Each case uses a fresh menu, so one choice cannot
 * affect the other.
 */
package unnamed

import android.view.View
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ClickRouter tags 0 to 2: the player's settings-menu choices applied to its track selector. */
@RunWith(RobolectricTestRunner::class)
class PlayerSettingsMenuTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One group with a single format; the overrides and checks all key on this same array.
     */
    private val groups = TrackGroupArray(TrackGroup(Format.Builder().setId("t").build()))

    /**
     * Both overrides are set up front, so each choice must clear only its own renderer's override.
     */
    private fun menu() = PlayerSettingsMenu(View(context)).apply {
        trackSelector = DefaultTrackSelector(context).apply {
            setParameters(buildUponParameters()
                .setSelectionOverride(1, groups, DefaultTrackSelector.SelectionOverride(0, 0))
                .setSelectionOverride(2, groups, DefaultTrackSelector.SelectionOverride(0, 0)))
        }
        audioRendererIndices += 1
        textRendererIndices += 2
    }

    @Test
    fun audioAutoAndTextNoneChangeTheSelection() {
        val audio = menu()
        // Tag 0 chooses automatic audio: renderer 1 loses its override, renderer 2 keeps its own,
        // and audio's sub-text at index 1 becomes the library's "auto" label.
        ClickRouter(audio, 0).onClick(audio.anchor)
        assertFalse(audio.trackSelector.parameters.hasSelectionOverride(1, groups))
        assertTrue(audio.trackSelector.parameters.hasSelectionOverride(2, groups))
        assertEquals(context.getString(com.google.android.exoplayer2.ui.R.string.exo_track_selection_auto), audio.subTexts[1])

        val text = menu()
        // Tag 2 chooses no text: renderer 2 is disabled and its override removed.
        ClickRouter(text, 2).onClick(text.anchor)
        assertTrue(text.trackSelector.parameters.getRendererDisabled(2))
        assertFalse(text.trackSelector.parameters.hasSelectionOverride(2, groups))
    }
}
