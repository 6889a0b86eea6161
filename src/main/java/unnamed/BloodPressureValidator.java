/*
 * Recomputes the blood pressure form's error from the activity's systole and diastole fields each
 * time provide() runs, then stores it in the activity's ValidationState and refreshes that state.
 * The result is an empty string for a blank or non-numeric systole, a range message for a systole
 * outside 40-200, an ordering message when diastole is a number not below systole, and null
 * otherwise.
 */
package unnamed;

import androidx.appcompat.widget.AppCompatEditText;

import io.healthy.dip.blood_pressure.BloodPressureActivity;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class BloodPressureValidator extends Lambda implements ValueProvider {
    public final BloodPressureActivity activity;
    public BloodPressureValidator(BloodPressureActivity bloodPressureActivity) {
        super(0);
        this.activity = bloodPressureActivity;
    }
    @Override
    public Object provide() {
        ValidationState state = this.activity.getValidationState();
        AppCompatEditText systoleEt = this.activity.systoleEt;
        // Each field is a late-initialised activity property, so reading one before it is set
        // throws rather than passing null on.
        if (systoleEt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("systoleEt");
            throw null;
        }
        String systole = String.valueOf(systoleEt.getText());
        AppCompatEditText diastoleEt = this.activity.diastoleEt;
        if (diastoleEt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("diastoleEt");
            throw null;
        }
        String diastole = String.valueOf(diastoleEt.getText());
        AppCompatEditText pulseEt = this.activity.pulseEt;
        if (pulseEt == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pulseEt");
            throw null;
        }
        String pulse = String.valueOf(pulseEt.getText());

        Intrinsics.checkNotNullExpressionValue(systole, "systole");
        Intrinsics.checkNotNullExpressionValue(diastole, "diastole");
        Intrinsics.checkNotNullExpressionValue(pulse, "pulse");
        String error;
        Integer systoleValue = StringsKt.toIntOrNull(systole);
        Integer diastoleValue = StringsKt.toIntOrNull(diastole);
        // An empty string, unlike null, is set when systole is blank or not a number; this code
        // uses null only when the values pass.
        if (systoleValue == null) {
            error = "";
        } else if (!new IntRange(40, 200).contains(systoleValue)) {
            error = String.format("Please enter a number between %s-%s", Arrays.copyOf(new Object[]{40, 200}, 2));
        } else if (diastoleValue == null || systoleValue.intValue() > diastoleValue.intValue()) {
            error = null;
        } else {
            error = "The Sys must be higher than Dia";
        }
        state.error = error;
        state.refresh();
        return Unit.INSTANCE;
    }
}
