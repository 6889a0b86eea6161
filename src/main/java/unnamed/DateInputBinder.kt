/*
 * Copies the DateInputView attributes onto the view and returns that same view.
 */
package unnamed

import io.healthy.dip.R
import io.healthy.dip.view.DateInputView

/**
 * Applies android:hint and app:dateErrorMessage.
 */
class DateInputBinder(private val view: DateInputView) : AttributeBinder<DateInputView, DateInputView> {
    override fun bind(parser: AttributeParser): DateInputView =
            parser.parse(view.context, R.styleable.DateInputView) { values ->
                values.getString(R.styleable.DateInputView_android_hint)?.let { view.setHint(it) }
                values.getString(R.styleable.DateInputView_dateErrorMessage)?.let { view.setErrorMessage(it) }
                view
            }
}
