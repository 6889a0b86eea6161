/*
 * Builds one text field for each entry of a Form, prefilled from earlier answers, and keeps them
 * in fields in the form's order. bindFields must run before validate, applyErrors or
 * getFormUserAnswers, because all three read that list. Each field's text changes go to a
 * FormTextWatcher given this layout, and onValidityChanged holds the callback passed in. Each
 * field's keyboard and line count come from the form's keyboard and line types.
 */
package io.healthy.dip.questionnaire.form_view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import io.healthy.dip.R
import unnamed.Form
import unnamed.FormAnswers
import unnamed.FormFieldView
import unnamed.FormTextWatcher

class FormLayout : LinearLayout {
    var required: Boolean = false
    var onValidityChanged: ((Boolean) -> Unit)? = null
    val fields = mutableListOf<FormFieldView>()

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun bindFields(form: Form, answers: FormAnswers?, style: Style, onValidity: (Boolean) -> Unit) {
        onValidityChanged = onValidity
        required = form.required

        val formFields = form.fields

        // The map key id is used to look up the stored answer. When answers is null, every field
        // starts empty.
        formFields.entries.forEachIndexed { index, (id, formField) ->

            val userAnswer = answers?.answers?.get(id)

            val field = FormFieldView(context, null, formField.label, 0)
            field.apply {
                this.formField = formField
                this.errorTextView.gravity = style.gravity
            }

            field.formEditText.setText(userAnswer?.value ?: "")

            field.formEditText.hint = formField.hint
            field.formEditText.addTextChangedListener(FormTextWatcher(this))

            // Single-line fields show one line. Multi-line fields show three lines and add the
            // multi-line flag to the keyboard class, so NUMBER becomes TYPE_TEXT_FLAG_MULTI_LINE
            // or TYPE_CLASS_NUMBER.
            when (formField.lineType) {
                Form.LineType.SINGLE_LINE -> field.formEditText.apply {
                    this.isSingleLine = true
                    this.setLines(1)
                    this.inputType = getInputTypeFlag(formField.keyboardType)
                }
                Form.LineType.MULTI_LINE -> {
                    field.formEditText.apply {
                        this.isSingleLine = false
                        this.setLines(3)
                        this.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or getInputTypeFlag(formField.keyboardType)
                    }
                }
            }

            // Only the last field gets the done action; earlier fields keep their default IME
            // action.
            if (index == formFields.size - 1) {
                field.formEditText.imeOptions = EditorInfo.IME_ACTION_DONE // last form field's done action
            }

            fields.add(field)
            addView(field)
        }
    }

    fun validate(): Boolean {
        // A form that is not required is always valid. A required one is valid only when every
        // field has text, so two fields with one empty give false.
        return if (!required) {
            true
        } else {
            fields.all { !it.formEditText.text.isNullOrEmpty() }
        }
    }

    fun getInputTypeFlag(fieldType: Form.KeyboardType): Int {
        return when (fieldType) {
            Form.KeyboardType.TEXT -> InputType.TYPE_CLASS_TEXT
            Form.KeyboardType.NUMBER -> InputType.TYPE_CLASS_NUMBER
            Form.KeyboardType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
    }

    fun applyErrors(errors: Map<String, String>) {
        // Every field is visited, and fields whose id is missing from errors are cleared. Passing
        // an empty map therefore clears all errors.
        fields.forEach { field ->
            val error = errors[field.formField.id]
            if (error == null) {
                field.clearError()
            } else {
                field.setError(error)
            }
        }
    }

    fun getFormUserAnswers(): FormAnswers {
        // Answers are keyed by field id. If two fields share an id, associate keeps only the later
        // field's answer.
        return FormAnswers(fields.associate { it.formField.id to FormAnswers.Answer(it.formField.id, it.formEditText.text.toString(), it.formField.label) })
    }

    enum class Style(val gravity: Int, val endIcon: Int) {
        BOTTOM_DIALOG(Gravity.CENTER, R.drawable.ic_error_circle_orange_24dp),
        QUESTION_VIEW(Gravity.START, R.drawable.ic_error_circle_white_24dp)
    }

}
