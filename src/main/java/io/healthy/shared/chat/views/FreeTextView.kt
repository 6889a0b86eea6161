/*
 * Inflates a text field, an error line and a send button, and copies the field into inputText on
 * every change. Each edit also hides any shown error. The send button passes the current
 * inputText, which may be empty, to submitClickListener; the listener is read at click time and
 * may be null.
 */
package io.healthy.shared.chat.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import io.healthy.dip.R
import io.healthy.shared.views.StyledTextView

/** The chat's text answer: a field and a send button that hands inputText to submitClickListener. */
class FreeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * While this is null, taps on the send button do nothing.
     */
    var submitClickListener: ((String) -> Unit)? = null
    /**
     * Written by the text watcher; assigning it directly leaves the field's text unchanged.
     */
    @JvmField var inputText: String = ""
    private val field: EditText
    private val errorView: StyledTextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_free_text, this, true)
        field = findViewById(R.id.freeTextInput)
        errorView = findViewById(R.id.freeTextError)
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                inputText = s?.toString() ?: ""
                // Any edit hides the error, so a shown error always belongs to the text it was
                // given for.
                setError(null)
            }
        })
        findViewById<View>(R.id.freeTextSend).setOnClickListener { submitClickListener?.invoke(inputText) }
    }

    fun setHint(hint: String?) {
        field.hint = hint
    }

    /** Shows why the answer is refused; null hides it. */
    fun setError(error: String?) {
        errorView.text = error
        errorView.visibility = if (error == null) View.GONE else View.VISIBLE
    }

    fun clear() {
        // setText runs the watcher, so inputText is reset as well.
        field.setText("")
        setError(null)
    }
}
