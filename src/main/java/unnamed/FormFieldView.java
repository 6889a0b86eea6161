package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import kotlin.jvm.internal.Intrinsics;

/**
 * An input with an error line below it, optionally labelled. The label decides the layout and
 * which view carries the state background.
 */
public final class FormFieldView extends LinearLayout {

    public Form.Field formField;

    public AppCompatEditText formEditText;
    public AppCompatTextView errorTextView;

    public final String label;
    public LinearLayoutCompat linearLayoutForm;

    public final AppCompatTextView getErrorTextView() {
        return this.errorTextView;
    }

    public final AppCompatEditText getFormEditText() {
        return this.formEditText;
    }

    /**
     * Throws until setFormField has been called.
     */
    public final Form.Field getFormField() {
        Form.Field field = this.formField;
        if (field != null) {
            return field;
        }
        Intrinsics.throwUninitializedPropertyAccessException("formField");
        throw null;
    }

    public FormFieldView(Context context, AttributeSet attrSet, String str, int mask) {
        super(context, null);

        // Bit 4 of mask discards any label, forcing the unlabelled layout.
        mask = mask & 4;
        if (mask != 0) {
            str = null;
        }
        this.label = str;

        // Labelled and unlabelled fields inflate different layouts; only the labelled one provides
        // ll_form.
        LinearLayout.inflate(context, str != null ? 2131558503 : 2131558502, this);

        View findEditText = this.findViewById(2131362179);
        Intrinsics.checkNotNullExpressionValue(findEditText, "findViewById(R.id.formEditText)");
        this.formEditText = (AppCompatEditText) findEditText;

        View findErrorText = this.findViewById(2131362090);
        Intrinsics.checkNotNullExpressionValue(findErrorText, "findViewById(R.id.errorTextView)");
        this.errorTextView = (AppCompatTextView) findErrorText;

        this.formEditText.setOnFocusChangeListener(new FormFieldFocusListener(this));

        if (str != null) {
            View findLayoutForm = this.findViewById(2131362402);
            Intrinsics.checkNotNullExpressionValue(findLayoutForm, "findViewById(R.id.ll_form)");
            this.linearLayoutForm = (LinearLayoutCompat) findLayoutForm;

            View findLabelText = this.findViewById(2131362752);
            AppCompatTextView label = (AppCompatTextView) findLabelText;
            label.setVisibility(0);
            label.setText(str);
        } else {
            // Unlabelled fields style the edit text directly, starting with the background that
            // clearError restores.
            this.formEditText.setBackgroundResource(2131231152);
        }
    }

    public static void onFocusChanged(FormFieldView this_, View view, boolean hasFocus) {
        View bgView;
        Intrinsics.checkNotNullParameter(this_, "this$0");

        // Focus toggles between two backgrounds. Losing focus restores the one clearError uses,
        // dropping any error background.
        bgView = this_.getBackgroundView();
        bgView.setBackgroundResource(
            hasFocus ? 2131231154 : 2131231152
        );
    }

    /**
     * The labelled wrapper, or the edit text when unlabelled, carries every background change.
     */
    private final View getBackgroundView() {
        if (this.label != null) {
            if (this.linearLayoutForm != null) {
                return (View) this.linearLayoutForm;
            }
            Intrinsics.throwUninitializedPropertyAccessException("linearLayoutForm");
            throw null;
        }
        return (View) this.formEditText;
    }

    public final void clearError() {
        this.errorTextView.setText("");
        // Hidden but still taking space, so the layout does not shift when errors come and go.
        this.errorTextView.setVisibility(4);
        this.getBackgroundView().setBackgroundResource(2131231152);
    }

    public final void setError(String err) {
        Intrinsics.checkNotNullParameter(err, "error");
        this.errorTextView.setText(err);
        this.errorTextView.setVisibility(0);
        this.getBackgroundView().setBackgroundResource(2131231153);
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
