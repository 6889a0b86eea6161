/*
 * An input row that inflates a labelled or plain layout, keeps its edit text and error text, and
 * swaps background drawables for focused, error and normal states. The background that changes is
 * the ll_form container when there is a label and the edit text itself otherwise, as chosen by
 * getBackgroundView. The constructor installs a FormFieldFocusListener on the edit text. formField
 * must be set with setFormField before getFormField is called.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import io.healthy.dip.R;

import kotlin.jvm.internal.Intrinsics;

public final class FormFieldView extends LinearLayout {

    /**
     * Null until setFormField runs; getFormField throws before then.
     */
    public Form.Field formField;

    public AppCompatEditText formEditText;
    public AppCompatTextView errorTextView;

    /**
     * Null selects the plain layout; it also decides which view receives background changes.
     */
    public final String label;
    /**
     * Set only when a label exists.
     */
    public LinearLayoutCompat linearLayoutForm;

    public final AppCompatTextView getErrorTextView() {
        return this.errorTextView;
    }

    public final AppCompatEditText getFormEditText() {
        return this.formEditText;
    }

    public final Form.Field getFormField() {
        Form.Field field = this.formField;
        if (field != null) {
            return field;
        }
        Intrinsics.throwUninitializedPropertyAccessException("formField");
        throw null;
    }

    /**
     * Bit 4 of mask forces the label to null, so mask 5 drops a given label while mask 3 keeps it.
     */
    public FormFieldView(Context context, AttributeSet attrSet, String label, int mask) {
        super(context, null);

        mask = mask & 4;
        if (mask != 0) {
            label = null;
        }
        this.label = label;

        // Inflated into this view itself, so the findViewById calls below search its new children.
        LinearLayout.inflate(context, label != null ? R.layout.form_field_labeled : R.layout.form_field, this);

        View findEditText = this.findViewById(R.id.formEditText);
        Intrinsics.checkNotNullExpressionValue(findEditText, "findViewById(R.id.formEditText)");
        this.formEditText = (AppCompatEditText) findEditText;

        View findErrorText = this.findViewById(R.id.errorTextView);
        Intrinsics.checkNotNullExpressionValue(findErrorText, "findViewById(R.id.errorTextView)");
        this.errorTextView = (AppCompatTextView) findErrorText;

        this.formEditText.setOnFocusChangeListener(new FormFieldFocusListener(this));

        if (label != null) {
            View findLayoutForm = this.findViewById(R.id.ll_form);
            Intrinsics.checkNotNullExpressionValue(findLayoutForm, "findViewById(R.id.ll_form)");
            this.linearLayoutForm = (LinearLayoutCompat) findLayoutForm;

            AppCompatTextView labelView = this.findViewById(R.id.tv_label);
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(label);
        } else {
            // Without a label the edit text carries the background, matching getBackgroundView.
            this.formEditText.setBackgroundResource(R.drawable.form_field_bg);
        }
    }

    /**
     * Sets the focused or plain drawable on either focus change, which replaces an error
     * background while leaving the error text shown.
     */
    public static void onFocusChanged(FormFieldView field, View view, boolean hasFocus) {
        Intrinsics.checkNotNullParameter(field, "this$0");

        field.getBackgroundView().setBackgroundResource(
            hasFocus ? R.drawable.form_field_bg_focused : R.drawable.form_field_bg
        );
    }

    /**
     * The labelled branch cannot throw after construction, because the constructor sets
     * linearLayoutForm whenever label is non-null.
     */
    private final View getBackgroundView() {
        if (this.label != null) {
            if (this.linearLayoutForm != null) {
                return this.linearLayoutForm;
            }
            Intrinsics.throwUninitializedPropertyAccessException("linearLayoutForm");
            throw null;
        }
        return this.formEditText;
    }

    public final void clearError() {
        this.errorTextView.setText("");
        // INVISIBLE rather than GONE keeps the error row's space, so the layout does not shift
        // when an error appears.
        this.errorTextView.setVisibility(View.INVISIBLE);
        this.getBackgroundView().setBackgroundResource(R.drawable.form_field_bg);
    }

    public final void setError(String err) {
        Intrinsics.checkNotNullParameter(err, "error");
        this.errorTextView.setText(err);
        this.errorTextView.setVisibility(View.VISIBLE);
        this.getBackgroundView().setBackgroundResource(R.drawable.form_field_bg_error);
    }

    public final void setErrorTextView(AppCompatTextView view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.errorTextView = view;
    }

    public final void setFormEditText(AppCompatEditText view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.formEditText = view;
    }

    public final void setFormField(Form.Field formField) {
        Intrinsics.checkNotNullParameter(formField, "<set-?>");
        this.formField = formField;
    }
}
