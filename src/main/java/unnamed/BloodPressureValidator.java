package unnamed;

import androidx.appcompat.widget.AppCompatEditText;

import io.healthy.dip.blood_pressure.BloodPressureActivity;

public final class BloodPressureValidator extends LambdaBase implements ValueProvider {
    public final BloodPressureActivity activity;
    public BloodPressureValidator(BloodPressureActivity bloodPressureActivity) {
        super(0);
        this.activity = bloodPressureActivity;
    }
    @Override
    public Object provide() {
        ValidationState state = this.activity.getValidationState();
        // Each missing input view ends in a throw.
        AppCompatEditText systoleEt = this.activity.systoleEt;
        if (systoleEt == null) {
            Checks.throwUninitialized("systoleEt");
            throw null;
        }
        String systole = String.valueOf(systoleEt.getText());
        AppCompatEditText diastoleEt = this.activity.diastoleEt;
        if (diastoleEt == null) {
            Checks.throwUninitialized("diastoleEt");
            throw null;
        }
        String diastole = String.valueOf(diastoleEt.getText());
        AppCompatEditText pulseEt = this.activity.pulseEt;
        if (pulseEt == null) {
            Checks.throwUninitialized("pulseEt");
            throw null;
        }
        String pulse = String.valueOf(pulseEt.getText());

        Checks.checkNotNull(systole, "systole");
        Checks.checkNotNull(diastole, "diastole");
        Checks.checkNotNull(pulse, "pulse");
        String error;
        Integer systoleValue = StringConversions.toIntOrNull(systole);
        Integer diastoleValue = StringConversions.toIntOrNull(diastole);
        // A non-numeric systole stores an empty string, not null. Null below marks the passing
        // case.
        if (systoleValue == null) {
            error = "";
        } else if (!new NumberRange(40, 200).contains(systoleValue)) {
            // Yields "Please enter a number between 40-200".
            error = Formatting.format(new Object[]{40, 200}, 2, "Please enter a number between %s-%s", "java.lang.String.format(format, *args)");
        } else if (diastoleValue == null || systoleValue.intValue() > diastoleValue.intValue()) {
            error = null;
        } else {
            error = "The Sys must be higher than Dia";
        }
        // State is refreshed after every call, whatever the outcome.
        state.error = error;
        state.refresh();
        return EmptyResult.INSTANCE;
    }
}
