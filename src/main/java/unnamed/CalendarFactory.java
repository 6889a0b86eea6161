package unnamed;

import java.util.Calendar;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Creates the {@link Calendar} instance for the lazy calendar of {@link DateInputDialog}.
 */
public final class CalendarFactory extends Lambda implements Function0 {

    public static final CalendarFactory INSTANCE = new CalendarFactory();

    @Override
    public Object invoke() {
        // Each call returns a new calendar set to the current time in the default time zone and
        // locale.
        return Calendar.getInstance();
    }

    public CalendarFactory() {
        super(0);
    }

}
