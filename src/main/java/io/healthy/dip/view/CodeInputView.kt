/*
 * A compound view for entering a code. It inflates a pin-code edit text and an error label, hands
 * text, focus and touch handling to helper classes that receive this view, and applies XML
 * attributes through a binder. The code property reads and writes the edit text directly. Error
 * display and the hint are driven by clear, resetError and setErrorMessage.
 */
package io.healthy.dip.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.InputFilter
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.AttrRes
import io.healthy.dip.R
import io.healthy.dip.widgets.PinCodeEditText
import io.healthy.shared.views.StyledTextView
import unnamed.AttributeBinder
import unnamed.AttributeParser
import unnamed.CodeInputBinder
import unnamed.CodeTextWatcher
import unnamed.FocusChangeListener
import unnamed.HintUtils
import unnamed.KeyboardUtils
import unnamed.TextChangeListener
import unnamed.TouchListenerWrapper

class CodeInputView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int = DEFAULT_STYLE_ATTR
) : LinearLayout(context, attrs, defStyleAttr) {

    lateinit var textListener: TextChangeListener
    lateinit var etCodeInput: PinCodeEditText
    lateinit var tvError: StyledTextView

    /**
     * Reading never returns null, because an empty field gives an empty string; setting null
     * empties the field.
     */
    var code: String?
        get() {
            return etCodeInput.text.toString()
        }
        set(value) {
            etCodeInput.setText(value)

        }

    /**
     * resetError runs before requestFocus, so the hint it picks reflects the focus state from
     * before this call.
     */
    fun clear() {
        etCodeInput.setText("")
        resetError()
        etCodeInput.requestFocus()
        KeyboardUtils.showKeyboard(etCodeInput)
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space, so the layout does not shift. The hint
     * depends on whether the field has focus at this moment.
     */
    fun resetError() {
        tvError.visibility = View.INVISIBLE
        HintUtils.setHint(etCodeInput, if (etCodeInput.hasFocus()) R.string.pinNumHint else R.string.pinNumInactiveHint)
    }

    /**
     * Only disabling does anything, and only on API 26 and above; passing true never turns
     * autofill back on.
     */
    fun setAutoFillEnabled(enable: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!enable) {
                etCodeInput.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
    }

    /**
     * Sets the text only and does not change the label's visibility.
     */
    fun setErrorMessage(errorMessage: String) {
        tvError.text = errorMessage
    }

    /**
     * Assigning filters replaces any input filters already on the field with this single length
     * filter.
     */
    fun setMaxCodeLength(maxLength: Int) {
        etCodeInput.maxLength = maxLength
        etCodeInput.filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }

    /**
     * The lateinit fields are assigned here, and reading them before this point throws.
     */
    init {
        LinearLayout.inflate(context, R.layout.view_code_input, this)
        etCodeInput = findViewById(R.id.et_code_input)
        tvError = findViewById(R.id.tv_error)

        etCodeInput.addTextChangedListener(CodeTextWatcher(this))
        etCodeInput.onFocusChangeListener = FocusChangeListener(this)

        val binder: AttributeBinder<CodeInputView, CodeInputView> = CodeInputBinder(this)
        // Attributes are bound only when the view is created with an AttributeSet.
        attrs?.let { AttributeParser(it).let { p -> binder.bind(p) } }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setOnTouchListener(l: OnTouchListener?) {
        etCodeInput.setOnTouchListener(TouchListenerWrapper(this, l))
    }

    companion object {

        const val DEFAULT_STYLE_ATTR = 0
    }
}
