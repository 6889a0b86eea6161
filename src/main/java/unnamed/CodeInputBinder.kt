/*
 * Reads the CodeInputView attributes through the AttributeParser, sets each on the view, and
 * returns that same view.
 */
package unnamed

import io.healthy.dip.R
import io.healthy.dip.view.CodeInputView

/**
 * Applies app:maxCodeLength, app:codeErrorMessage and app:codeAutoFillEnabled; an attribute left
 * out keeps the view's default.
 */
class CodeInputBinder(private val view: CodeInputView) : AttributeBinder<CodeInputView, CodeInputView> {
    override fun bind(parser: AttributeParser): CodeInputView =
            parser.parse(view.context, R.styleable.CodeInputView) { values ->
                if (values.hasValue(R.styleable.CodeInputView_maxCodeLength)) {
                    view.setMaxCodeLength(values.getInt(R.styleable.CodeInputView_maxCodeLength, 0))
                }
                values.getString(R.styleable.CodeInputView_codeErrorMessage)?.let { view.setErrorMessage(it) }
                // Always called, so an absent attribute sets autofill to true.
                view.setAutoFillEnabled(values.getBoolean(R.styleable.CodeInputView_codeAutoFillEnabled, true))
                view
            }
}
