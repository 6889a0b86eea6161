/*
 * Turns every edit of the code field into one textListener call.
 */
package unnamed

import android.text.Editable
import android.text.TextWatcher
import io.healthy.dip.view.CodeInputView

/**
 * Each change clears the error and hands the code, and whether every cell is filled, to the view's
 * textListener.
 */
class CodeTextWatcher(private val view: CodeInputView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        view.resetError()
        val code = s?.toString().orEmpty()
        // Complete means the length equals the field's maxLength. With 6, "12345" gives false and
        // "123456" true. A null Editable counts as empty.
        view.textListener.onTextChanged(code, code.length == view.etCodeInput.maxLength)
    }
}
