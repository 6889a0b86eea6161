/*
 * A date field that takes its value from a picker instead of the soft keyboard. Taps go through
 * ClickRouter, and dateSetListener turns the picked year, month and day into a Date assigned to
 * date. That setter formats the text and notifies the events listener. defaultDate and minimumDate
 * are fixed once, when the view is constructed.
 */
package io.healthy.dip.view

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.annotation.AttrRes
import androidx.appcompat.widget.AppCompatEditText
import io.healthy.dip.R
import io.healthy.shared.views.StyledTextView
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import unnamed.AppUtils
import unnamed.AttributeBinder
import unnamed.AttributeParser
import unnamed.ClickRouter
import unnamed.DateInputBinder

class DateInputView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int = DEFAULT_STYLE_ATTR
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Null clears the text without notifying the listener. Any non-null value, even one equal to
     * the current date, triggers onDateSelected.
     */
    var date: Date? = null
        set(value) {

            field = value
            dateEt.setText(if (value == null) "" else AppUtils.formatDate(value, context))
            if (value != null) eventsListener?.onDateSelected(value)
        }
    private var eventsListener: EventsListener? = null
    /**
     * January 1, 1980, keeping the current time of day, since only the year, month and day are
     * changed.
     */
    val defaultDate: Date = Calendar.getInstance().apply {
        set(Calendar.YEAR, 1980)
        set(Calendar.MONTH, Calendar.JANUARY)
        set(Calendar.DAY_OF_MONTH, 1)
    }.time
    /**
     * Goes back 130 years from the moment of construction, keeping the current month, day and
     * time.
     */
    val minimumDate: Date = Calendar.getInstance().apply { add(Calendar.YEAR, -130) }.time
    lateinit var dateEt: AppCompatEditText
    lateinit var errorMessageTv: StyledTextView

    /**
     * Told when the field is tapped, before the picker opens.
     */
    @JvmField
    var dateInputListener: Listener? = null
    /**
     * monthOfYear is zero-based like Calendar's, so it passes straight into GregorianCalendar. The
     * result is local midnight, which then goes through the date setter.
     */
    @JvmField
    val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
        GregorianCalendar(year, monthOfYear, dayOfMonth).also { c ->
            date = c.time
        }
    }

    init {
        LinearLayout.inflate(context, R.layout.view_date_input, this)
        dateEt = findViewById(R.id.dateEt)
        errorMessageTv = findViewById(R.id.errorMessageTv)
        // Focus does not bring up the soft keyboard, so the value comes only from the picker.
        dateEt.showSoftInputOnFocus = false
        dateEt.setOnClickListener(ClickRouter(this))

        val binder: AttributeBinder<DateInputView, DateInputView> = DateInputBinder(this)
        attrs?.let { binder.bind(AttributeParser(it)) }
    }

    fun setErrorMessage(errorMessage: String) {
        errorMessageTv.text = errorMessage
    }

    /**
     * Passing null stops selection notifications.
     */
    fun setEventsListener(listener: EventsListener?) {
        eventsListener = listener
    }

    fun setHint(hint: String) {
        dateEt.setHint(hint)
    }

    interface Listener {
        fun onDateInputClicked()
    }

    interface EventsListener {
        fun onDateSelected(date: Date)
        fun onDateCleared()
    }

    companion object {
        const val DEFAULT_STYLE_ATTR = 0
    }
}
