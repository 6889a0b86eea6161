/*
 * Reads the Material calendar style from the theme once and turns its day and year style
 * references into CalendarDayStyle objects, plus a Paint for range fills. The constructor resolves
 * materialCalendarStyle from the context theme and reads the MaterialCalendar styleable from that
 * style. It then builds each field and recycles the TypedArray. Every field is final, so an
 * instance keeps the theme values it saw at construction.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;

import com.google.android.material.R;
import com.google.android.material.datepicker.MaterialCalendar;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

public final class CalendarStyles {

    public final CalendarDayStyle day;

    public final CalendarDayStyle invalidDay;

    public final CalendarDayStyle selectedDay;

    public final CalendarDayStyle todayDay;

    public final CalendarDayStyle year;

    public final CalendarDayStyle selectedYear;

    public final CalendarDayStyle todayYear;

    public final Paint rangeFill;


    public CalendarStyles(Context context) {
        // resolveOrThrow throws when the theme lacks materialCalendarStyle, so construction needs
        // a Material theme.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(MaterialAttributes.resolveOrThrow(context, R.attr.materialCalendarStyle,
                MaterialCalendar.class.getCanonicalName()), R.styleable.MaterialCalendar);
        // A missing style attribute yields resource id 0, which is passed to
        // CalendarDayStyle.create unchanged.
        this.day = CalendarDayStyle.create(context, obtainStyledAttributes.getResourceId(R.styleable.MaterialCalendar_dayStyle, 0));
        this.invalidDay = CalendarDayStyle.create(context, obtainStyledAttributes.getResourceId(R.styleable.MaterialCalendar_dayInvalidStyle, 0));
        this.selectedDay = CalendarDayStyle.create(context, obtainStyledAttributes.getResourceId(R.styleable.MaterialCalendar_daySelectedStyle, 0));
        this.todayDay = CalendarDayStyle.create(context, obtainStyledAttributes.getResourceId(R.styleable.MaterialCalendar_dayTodayStyle, 0));
        ColorStateList rangeFillColor = MaterialResources.getColorStateList(context, obtainStyledAttributes, R.styleable.MaterialCalendar_rangeFillColor);
        this.year = CalendarDayStyle.create(context, obtainStyledAttributes.getResourceId(R.styleable.MaterialCalendar_yearStyle, 0));
        this.selectedYear = CalendarDayStyle.create(context, obtainStyledAttributes.getResourceId(R.styleable.MaterialCalendar_yearSelectedStyle, 0));
        this.todayYear = CalendarDayStyle.create(context, obtainStyledAttributes.getResourceId(R.styleable.MaterialCalendar_yearTodayStyle, 0));
        Paint paint = new Paint();
        this.rangeFill = paint;
        // Only the list's default color is used, so state-specific variants never reach the fill.
        paint.setColor(rangeFillColor.getDefaultColor());
        // Recycle comes last because the TypedArray must not be read afterwards, and every
        // attribute above is read first.
        obtainStyledAttributes.recycle();
    }
}
