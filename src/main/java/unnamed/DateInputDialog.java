/*
 * Shows a date question with a field that displays the chosen date and a next button that submits
 * it. bind fills the view from a DateQuestion, seeds one lazily created Calendar from the default
 * date or an earlier answer, and wires the field and the button. onDateSet writes a picked date
 * into that calendar, sets dateChanged, refreshes the text and enables the button. The next action
 * then passes a DateAnswer built from the calendar to the result callback. onDateInputClick hands
 * the picker listener, the calendar and the question's bounds to the function set through
 * setOnDateCallback.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import io.healthy.dip.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Input of date
 */
public final class DateInputDialog extends QuestionView {

    public AppCompatTextView dateInput;

    public AppCompatButton nextButton;

    /**
     * Created on the first getCalendar call through CalendarFactory, so it starts at the current
     * time. Every read and write here shares this one instance, and it persists across bind calls.
     */
    public final Lazy lazyCalendar = LazyKt.lazy(CalendarFactory.INSTANCE);

    /**
     * Set only by onDateSet; the next action treats false, when there is also no earlier answer,
     * as no date chosen.
     */
    public boolean dateChanged;

    /**
     * Receives the picker listener, the calendar, and the question's minimum and maximum dates. It
     * stays null until setOnDateCallback is called, and while it is null onDateInputClick does
     * nothing.
     */
    public Function4<? super DatePickerDialog.OnDateSetListener, ? super Calendar, ? super Date, ? super Date, Unit> onDateCallback;

    public DateInputDialog(Context context) {
        super(context, R.layout.question_date);
        View dateInput = findViewById(R.id.dateInput);
        Intrinsics.checkNotNullExpressionValue(dateInput, "findViewById(R.id.dateInput)");
        this.dateInput = (AppCompatTextView) dateInput;
        View nextButton = findViewById(R.id.nextButton);
        Intrinsics.checkNotNullExpressionValue(nextButton, "findViewById(R.id.nextButton)");
        this.nextButton = (AppCompatButton) nextButton;
    }

    public static void onDateInputClick(DateInputDialog dialog, final DatePickerDialog.OnDateSetListener dateListener, final DateQuestion question, View view) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        Intrinsics.checkNotNullParameter(dateListener, "$timeListener");
        Intrinsics.checkNotNullParameter(question, "$question");
        Function4 callback = dialog.onDateCallback;
        if (callback != null) {
            // The same calendar instance is passed rather than a copy, so any change the callee
            // makes to it is seen here.
            Calendar calendar = dialog.getCalendar();
            Intrinsics.checkNotNullExpressionValue(calendar, "calendar");
            callback.invoke(dateListener, calendar, question.minDate, question.maxDate);
        }

    }

    public static void onDateSet(DateInputDialog dialog, DatePicker datePicker, int year, int month, int dayOfMonth) {
        Intrinsics.checkNotNullParameter(dialog, "this$0");
        // The month is zero-based as DatePicker delivers it, so 2 is the third month.
        dialog.getCalendar().set(Calendar.YEAR, year);
        dialog.getCalendar().set(Calendar.MONTH, month);
        dialog.getCalendar().set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Marking the change lets the next action accept the date even when the question had no
        // earlier answer.
        dialog.dateChanged = true;
        dialog.updateDateText();
        AppCompatButton button = dialog.nextButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nextButton");
            throw null;
        } else {
            ViewExtensions.setEnabledState(button, true);
        }
    }

    /**
     * Static accessor to the private calendar getter, used by the NextAction class inside bind.
     */
    public static final Calendar calendarOf(DateInputDialog dialog) {
        return dialog.getCalendar();
    }

    private final Calendar getCalendar() {
        return (Calendar)this.lazyCalendar.getValue();
    }

    /**
     * Formats the calendar's time as day.month.year with a two-digit day and month. For example,
     * day 5 of the third month is shown as 05.03 followed by the four-digit year. The fixed
     * Locale.US keeps the output independent of the device locale, and a new Calendar and
     * SimpleDateFormat are built on each call.
     */
    public final void updateDateText() {
        TextView input = this.dateInput;
        if (input == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dateInput");
            throw null;
        } else {
            Date time = this.getCalendar().getTime();
            Intrinsics.checkNotNullExpressionValue(time, "calendar.time");
            Locale locale = Locale.US;
            Intrinsics.checkNotNullExpressionValue(locale, "US");
            Intrinsics.checkNotNullParameter(time, "<this>");
            Intrinsics.checkNotNullParameter("dd.MM.yyyy", "format");
            Intrinsics.checkNotNullParameter(locale, "locale");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", locale);
            String format = formatter.format(calendar.getTime());
            Intrinsics.checkNotNullExpressionValue(format, "SimpleDateFormat(format, locale).format(calendar.time)");
            input.setText(format);
        }
    }

    @Override
    public void enableNextButton() {
        Button button = this.nextButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nextButton");
            throw null;
        }

        button.setEnabled(true);
    }

    /**
     * Order matters here. The default date is applied first and a non-null selected answer
     * overwrites it at the end, so an earlier answer wins. The hint and button settings are
     * applied only when present; otherwise the view keeps what it had.
     */
    public final void bind(DateQuestion data, final DateAnswer selected, final Function1<? super DateAnswer, Unit> onResult) {
        super.setData(data);
        Date defaultTime = data.defaultDate;
        if (defaultTime != null) {
            getCalendar().setTime(defaultTime);
        }

        String hint = data.hint;
        if (hint != null) {
            TextView dateInput = this.dateInput;
            if (dateInput != null) {
                dateInput.setHint(hint);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("dateInput");
                throw null;
            }
        }

        DateSetListener dateListener = new DateSetListener(this);
        TextView dateInput = this.dateInput;
        if (dateInput != null) {
            dateInput.setOnClickListener(
                new DateClickListener(this, dateListener, data));
            AppCompatButton nextButton = this.nextButton;
            if (nextButton != null) {
                ButtonConfig button = data.button;
                // The button starts enabled only when an earlier answer exists; otherwise it stays
                // disabled until onDateSet enables it.
                boolean isEnabled = false;
                if (button != null) {
                    nextButton.setVisibility(button.visible ? View.VISIBLE : View.GONE);
                    nextButton.setText(button.text);
                }

                if (selected != null) {
                    isEnabled = true;
                }

                ViewExtensions.setEnabledState(nextButton, isEnabled);

                // Confirms the chosen date, or marks the button when nothing was chosen yet.
                class NextAction extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        DateInputDialog dialog = DateInputDialog.this;
                        // With no picked date and no earlier answer, the button is marked invalid
                        // and onResult is not called.
                        if (!dialog.dateChanged && selected == null) {
                            AppCompatButton buttonView = dialog.nextButton;
                            if (buttonView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("nextButton");
                                throw null;
                            }
                            ViewExtensions.showInvalid(buttonView);
                        } else {
                            Function1 callback = onResult;
                            // The calendar holds the last picked date or, if none was picked, the
                            // earlier answer's date set at the end of bind.
                            Date time = DateInputDialog.calendarOf(dialog).getTime();
                            Intrinsics.checkNotNullExpressionValue(time, "calendar.time");
                            callback.invoke(new DateAnswer(time));
                        }
                        return Unit.INSTANCE;
                    }

                    public NextAction() {
                        super(0);
                    }
                }

                ViewExtensions.setOnClick(nextButton, new NextAction());
                if (selected != null) {
                    // Restoring the earlier answer also shows it in the field.
                    this.getCalendar().setTime(selected.date);
                    this.updateDateText();
                }

                return;
            }

            Intrinsics.throwUninitializedPropertyAccessException("nextButton");
            throw null;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("dateInput");
            throw null;
        }
    }

    /**
     * Replaces any earlier callback; null is rejected.
     */
    public final void setOnDateCallback(Function4<? super DatePickerDialog.OnDateSetListener, ? super Calendar, ? super Date, ? super Date, Unit> listen) {
        Intrinsics.checkNotNullParameter(listen, "listen");
        this.onDateCallback = listen;
    }

}
