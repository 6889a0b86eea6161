/*
 * Holds the pieces of a player settings popup: a RecyclerView inside a PopupWindow anchored to a
 * view, the sub-text strings and renderer index lists that the host fills, and the adapters for
 * the speed and audio choices. The host switches the list between the settings rows and one row's
 * choices by passing another adapter to show.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's settings menu, built from public parts (StyledPlayerControlView keeps its own
 * private): a popup window whose list shows the settings rows (0 playback speed, 1 audio track) or
 * the choices of one row, the rows' sub-texts, and the track selector that audio and text choices
 * go to. ClickRouter handles its clicks (tags 0 to 2).
 */
public final class PlayerSettingsMenu {
    public final View anchor;
    public final RecyclerView list;
    public final PopupWindow window;
    /** Sub-texts under the settings rows: 0 playback speed, 1 audio track. */
    public final String[] subTexts = new String[2];
    /** The renderers that play audio and text; the host sets them when the tracks change. */
    public final List<Integer> audioRendererIndices = new ArrayList<>();
    public final List<Integer> textRendererIndices = new ArrayList<>();
    public DefaultTrackSelector trackSelector;
    public RecyclerView.Adapter<?> speedAdapter;
    public RecyclerView.Adapter<?> audioAdapter;

    public PlayerSettingsMenu(View anchor) {
        this.anchor = anchor;
        list = new RecyclerView(anchor.getContext());
        list.setLayoutManager(new LinearLayoutManager(anchor.getContext()));
        // The last argument makes the popup focusable, so it takes key input, and a touch outside
        // or Back dismisses it.
        window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    /** Shows the adapter's rows in the window, dropped down from the anchor. */
    public void show(RecyclerView.Adapter<?> adapter) {
        list.setAdapter(adapter);
        // A window that is already showing ignores showAsDropDown, so it is dismissed first; a
        // second show, with another adapter, then opens it afresh under the anchor.
        window.dismiss();
        window.showAsDropDown(anchor);
    }
}
