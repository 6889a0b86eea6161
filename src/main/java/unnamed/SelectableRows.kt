/*
 * Tap listeners change the selected flags of the items in the adapter's current list directly.
 * They then ask the adapter to redraw what changed and call onSelectionChanged, so that callback
 * always sees the final selection.
 */
package unnamed

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import io.healthy.dip.R

/**
 * A tap on a selectable row: a radio row (radio 1) becomes the one selected, any other row toggles.
 */
class SelectableRowClickListener(
    private val item: SelectableItem,
    private val adapter: SelectableRowAdapter,
    private val position: Int,
    private val radio: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (radio == 1) {
            // Other selected rows are cleared and redrawn one by one, leaving the tapped row as
            // the only selected one in the list.
            adapter.currentList.forEachIndexed { index, other ->
                if (other.selected && other !== item) {
                    other.selected = false
                    adapter.notifyItemChanged(index)
                }
            }
            item.selected = true
        } else {
            item.selected = !item.selected
        }
        adapter.notifyItemChanged(position)
        adapter.onSelectionChanged.provide()
    }
}

/** A tap on a single-select button: it becomes the one selected. */
class ButtonClickListener(private val adapter: SelectableRowAdapter, private val item: SelectableItem) : View.OnClickListener {
    override fun onClick(view: View) {
        // Identity, not equality, picks the row, so items that look equal are not selected
        // together; any row may change, hence the full redraw.
        adapter.currentList.forEach { it.selected = it === item }
        adapter.notifyDataSetChanged()
        adapter.onSelectionChanged.provide()
    }
}

object ViewStyling {
    /** A selected button shows white text on its selected background. */
    @JvmStatic
    fun setSelectedStyle(button: AppCompatButton, selected: Boolean) {
        button.setTextColor(ContextCompat.getColor(button.context, if (selected) android.R.color.white else R.color.button_material_dark))
    }
}

/** Rows are the same option when their values are; their content when selection and label are. */
class SelectableItemCallback(val kind: Int) : DiffUtil.ItemCallback<SelectableItem>() {
    /**
     * Matching on value alone means a row whose label changes is redrawn in place rather than
     * replaced.
     */
    override fun areItemsTheSame(oldItem: SelectableItem, newItem: SelectableItem) = oldItem.value == newItem.value

    override fun areContentsTheSame(oldItem: SelectableItem, newItem: SelectableItem) =
        oldItem.selected == newItem.selected && oldItem.label == newItem.label
}
