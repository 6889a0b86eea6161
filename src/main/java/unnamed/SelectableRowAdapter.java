/*
 * Shows SelectableItem rows in a RecyclerView in single- or multi-select mode and answers queries
 * about what is selected. onCreateViewHolder picks one of four holder types from the mode and
 * style. Each holder's bind reads the item, writes the row's views and installs a click listener
 * for that item. Holders write the row views they look up into shared adapter fields before using
 * them. Selection lives in each item's mutable selected flag, which clearSelection resets and
 * getSelectedValues and hasSelection read over the current list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import io.healthy.dip.R;
import io.healthy.shared.views.StyledTextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

public final class SelectableRowAdapter extends ListAdapter<SelectableItem, SelectableRowAdapter.BaseRowHolder> {

    public final SelectStyle style;
    public final boolean singleSelect;
    public final ValueProvider<Unit> onSelectionChanged;
    /**
     * Inclusive bounds on the selected count that hasSelection accepts in multi-select mode; not
     * read when singleSelect is true.
     */
    public int minCount;
    public int maxCount;
    /**
     * These view fields hold the views of the row bound most recently. Each bind overwrites them
     * before reading them, so they only refer to the right row inside that bind call.
     */
    public AppCompatImageButton selectableRowBullet;
    public View selectableRowDivider;
    public AppCompatButton selectableButtonRow;
    public StyledTextView selectableRowText;
    public ConstraintLayout selectableRowLayout;

    /**
     * Clears the flag on every item in place. No new list is submitted, so each position is
     * notified separately to make its row rebind with the unselected look.
     */
    public final void clearSelection() {
        int position = 0;
        for (SelectableItem item : this.getCurrentList()) {
            item.selected = false;
            this.notifyItemChanged(position);
            position++;
        }
    }

    /**
     * viewType is ignored, and the holder depends only on singleSelect and the style ordinal. For
     * example, single-select with ordinal 1 inflates selectable_row_layout into a BulletRowHolder,
     * and multi-select with ordinal 2 gives a CheckmarkRowHolder. A style that does not suit the
     * mode throws IllegalStateException, and an ordinal above 2 throws
     * NoWhenBranchMatchedException.
     */
    @Override
    public BaseRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // style ordinals: 0 buttons, 1 radio rows, 2 checkmark rows
        int ordinal = this.style.ordinal();
        if (this.singleSelect) {
            if (ordinal == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selectable_button_row_layout, parent, false);
                return new ButtonRowHolder(view);
            } else if (ordinal == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selectable_row_layout, parent, false);
                return new BulletRowHolder(view);
            } else if (ordinal == 2) {
                throw new IllegalStateException("SingleSelect should only use Radio/Buttons style");
            }
            throw new NoWhenBranchMatchedException();
        } else {
            if (ordinal == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selectable_button_row_layout, parent, false);
                return new TintedButtonRowHolder(view);
            } else if (ordinal == 1) {
                throw new IllegalStateException("MultiSelect should only use Checkmark/Buttons style");
            } else if (ordinal == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selectable_row_layout, parent, false);
                return new CheckmarkRowHolder(view);
            }
            throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public void onBindViewHolder(BaseRowHolder holder, int position) {
        SelectableItem item = this.getItem(position);
        holder.bind(item, position);
    }


    /**
     * Single-select radio row. The bullet's selected state shows the choice, while the label
     * always keeps the default text color.
     */
    public final class BulletRowHolder extends BaseRowHolder {
        public BulletRowHolder(View itemView) {
            super(itemView);
        }

        public static final int typeId = 0;

        @Override
        public void bind(SelectableItem item, final int position) {
            View itemView = this.itemView;
            SelectableRowAdapter adapter = SelectableRowAdapter.this;
            // Must run first so the adapter's row fields point at this row's views and not at
            // those of the previously bound row.
            bindRowViews(adapter, itemView);
            adapter.selectableRowBullet.setBackgroundResource(R.drawable.radio_selectable_row_selector);
            adapter.selectableRowText.setText(item.label);
            adapter.selectableRowText.setTextColor(this.textColor);
            adapter.selectableRowBullet.setSelected(item.selected);
            itemView.setOnClickListener(new SelectableRowClickListener(item, adapter, position, 1));
        }
    }

    /**
     * Single-select button row. Selection styling is delegated to ViewStyling, and the click goes
     * to a ButtonClickListener that gets the item but no position.
     */
    public final class ButtonRowHolder extends BaseRowHolder {
        public static final int typeId = 0;

        @Override
        public void bind(SelectableItem item, final int position) {
            View itemView = this.itemView;
            SelectableRowAdapter adapter = SelectableRowAdapter.this;
            AppCompatButton button = (AppCompatButton) itemView.findViewById(R.id.selectableButtonRow);
            adapter.selectableButtonRow = button;
            button.setText(item.label);
            ViewStyling.setSelectedStyle(button, item.selected);
            button.setSelected(item.selected);
            adapter.selectableButtonRow.setOnClickListener(new ButtonClickListener(adapter, item));
        }

        public ButtonRowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Multi-select button row; the selection shows through the button's selected state and its
     * text color.
     */
    public final class TintedButtonRowHolder extends BaseRowHolder {
        @Override
        public void bind(SelectableItem item, final int position) {
            View itemView = this.itemView;
            SelectableRowAdapter adapter = SelectableRowAdapter.this;
            adapter.selectableButtonRow = (AppCompatButton) itemView.findViewById(R.id.selectableButtonRow);
            adapter.selectableButtonRow.setText(item.label);
            // Selected items get white text and others get button_material_dark, so rebinding a
            // toggled item switches its color.
            int colorRes = item.selected ? android.R.color.white : R.color.button_material_dark;
            Context context = this.itemView.getContext();
            adapter.selectableButtonRow.setTextColor(ContextCompat.getColor(context, colorRes));
            adapter.selectableButtonRow.setSelected(item.selected);
            adapter.selectableButtonRow.setOnClickListener(new SelectableRowClickListener(item, adapter, position, 0));
        }

        public TintedButtonRowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Multi-select checkmark row. A selected row uses the item's own background and text colors
     * when they are set; a null color leaves whatever color the recycled view already has.
     */
    public final class CheckmarkRowHolder extends BaseRowHolder {
        @Override
        public void bind(SelectableItem item, final int position) {
            View itemView = this.itemView;
            SelectableRowAdapter adapter = SelectableRowAdapter.this;
            bindRowViews(adapter, itemView);
            adapter.selectableRowText.setText(item.label);
            if (item.selected) {
                Number background = item.backgroundColor;
                if (background != null) {
                    adapter.selectableRowLayout.setBackgroundColor(background.intValue());
                }

                Number text = item.textColor;
                if (text != null) {
                    adapter.selectableRowText.setTextColor(text.intValue());
                }

                adapter.selectableRowBullet.setBackgroundResource(R.drawable.check_clear);
                // INVISIBLE hides the divider but keeps its space.
                adapter.selectableRowDivider.setVisibility(View.INVISIBLE);

            } else {
                // Unselected rows go back to the holder's default white background and
                // item_border_selected text color, and the divider is shown again.
                adapter.selectableRowLayout.setBackgroundColor(this.backgroundColor);
                adapter.selectableRowText.setTextColor(this.textColor);
                adapter.selectableRowBullet.setBackgroundResource(R.drawable.radio_clear);
                adapter.selectableRowDivider.setVisibility(View.VISIBLE);
            }
            itemView.setOnClickListener(new SelectableRowClickListener(item, adapter, position, 0));
        }

        public CheckmarkRowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Resolves the default colors once per holder from the row's context, so each bind reuses them
     * without looking them up again.
     */
    public abstract class BaseRowHolder extends RecyclerView.ViewHolder {
        public final int backgroundColor;
        public final int textColor;

        public BaseRowHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            backgroundColor = ContextCompat.getColor(context, android.R.color.white);
            textColor = ContextCompat.getColor(itemView.getContext(), R.color.item_border_selected);
        }

        public abstract void bind(SelectableItem item, int position);
    }

    /**
     * Collects the value of each selected item in list order. The result is an empty list, not
     * null, when nothing is selected.
     */
    public final List<String> getSelectedValues() {
        List<String> values = new ArrayList<>();
        for (SelectableItem item : this.getCurrentList()) {
            if (item.selected) {
                values.add(item.value);
            }
        }
        return values;
    }

    /**
     * In single-select mode this is true as soon as any item is selected. In multi-select mode the
     * selected count must lie in minCount..maxCount inclusive: with min 1 and max 3, 2 selected
     * gives true, while 4 selected gives false unless one of them is exclusive. An empty list
     * gives false in single-select mode, and in multi-select mode it gives true only when minCount
     * <= 0 <= maxCount.
     */
    public final boolean hasSelection() {
        if (this.singleSelect) {
            for (SelectableItem item : this.getCurrentList()) {
                if (item.selected) {
                    return true;
                }
            }
        } else {
            int min = this.minCount;
            int max = this.maxCount;
            int selectedCount = 0;
            for (SelectableItem item : this.getCurrentList()) {
                if (item.selected) {
                    selectedCount++;
                }
            }
            if (min <= selectedCount && selectedCount <= max) {
                return true;
            }
            // a selected exclusive item counts even outside the min/max range
            for (SelectableItem item : this.getCurrentList()) {
                if (item.selected && item.exclusive) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The SelectableItemCallback given to ListAdapter decides how submitted lists are diffed. The
     * other arguments are stored as given, with no range checks.
     */
    public SelectableRowAdapter(boolean singleSelect, int min, int max, SelectStyle selectStyle, ValueProvider<Unit> onSelectionChanged) {
        super(new SelectableItemCallback(1));
        this.singleSelect = singleSelect;
        this.minCount = min;
        this.maxCount = max;
        this.style = selectStyle;
        this.onSelectionChanged = onSelectionChanged;
    }

    /**
     * Looks up the bullet, text, divider and layout of a selectable_row_layout row and stores them
     * in the adapter's shared fields. The button holders look up only selectableButtonRow instead.
     */
    public static final void bindRowViews(final SelectableRowAdapter adapter, View view) {
        adapter.selectableRowBullet = (AppCompatImageButton) view.findViewById(R.id.selectableRowBullet);
        adapter.selectableRowText = (StyledTextView) view.findViewById(R.id.selectableRowText);
        adapter.selectableRowDivider = view.findViewById(R.id.selectableRowDivider);
        adapter.selectableRowLayout = (ConstraintLayout) view.findViewById(R.id.selectableRowLayout);
    }
}
