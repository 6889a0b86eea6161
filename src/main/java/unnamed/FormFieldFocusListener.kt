/*
 * Forwards each focus change, with the field it was built for, to FormFieldView.onFocusChanged.
 */
package unnamed

import android.view.View

/** Switches a form field's background as it gains and loses focus. */
class FormFieldFocusListener(private val field: FormFieldView) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) = FormFieldView.onFocusChanged(field, view, hasFocus)
}
