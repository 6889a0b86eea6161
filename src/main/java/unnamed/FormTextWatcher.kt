/*
 * Revalidates the whole form after every edit and hands the outcome to the layout's validity
 * callback; the two earlier hooks do nothing.
 */
package unnamed

import android.text.Editable
import android.text.TextWatcher
import io.healthy.dip.questionnaire.form_view.FormLayout

/** Tells the form's validity listener after each change of a field. */
class FormTextWatcher(private val layout: FormLayout) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // With no callback set, the safe call skips validate entirely.
        layout.onValidityChanged?.invoke(layout.validate())
    }
}
