/*
 * Reads a Material calendar item style resource once into four immutable values that a cell can
 * apply: fill, text and stroke colours and the stroke width. The private constructor means
 * instances come only from create, which does the reading.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialResources;

/**
 * The look of one material calendar cell (a day or a year), read from a MaterialCalendarItem style:
 * its fill, text and stroke colours and stroke width. Material keeps its own copy
 * (CalendarItemStyle) package-private.
 */
public final class CalendarDayStyle {
    public final ColorStateList backgroundColor;
    public final ColorStateList textColor;
    public final ColorStateList strokeColor;
    public final int strokeWidth;

    private CalendarDayStyle(ColorStateList backgroundColor, ColorStateList textColor, ColorStateList strokeColor, int strokeWidth) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    /** Throws IllegalArgumentException for style 0. */
    public static CalendarDayStyle create(Context context, int itemStyle) {
        // The check runs before any attribute is read, so style 0 never reaches
        // obtainStyledAttributes.
        if (itemStyle == 0) {
            throw new IllegalArgumentException("Cannot create a CalendarDayStyle with a styleResId of 0");
        }
        TypedArray a = context.obtainStyledAttributes(itemStyle, R.styleable.MaterialCalendarItem);
        // Stroke width falls back to 0 pixels when the style does not set itemStrokeWidth.
        CalendarDayStyle style = new CalendarDayStyle(
                MaterialResources.getColorStateList(context, a, R.styleable.MaterialCalendarItem_itemFillColor),
                MaterialResources.getColorStateList(context, a, R.styleable.MaterialCalendarItem_itemTextColor),
                MaterialResources.getColorStateList(context, a, R.styleable.MaterialCalendarItem_itemStrokeColor),
                a.getDimensionPixelSize(R.styleable.MaterialCalendarItem_itemStrokeWidth, 0));
        // Recycled only after all four values are copied out; the array must not be read
        // afterwards.
        a.recycle();
        return style;
    }
}
