package unnamed;

public final class CallbackAction extends LambdaBase implements ValueProvider {
    public final DobValidationFragment owner;

    public CallbackAction(DobValidationFragment owner) {
        super(0);
        this.owner = owner;
    }

    /**
     * Each call submits the date of birth on the owner fragment.
     */
    @Override
    public Object provide() {
        DobValidationFragment.submitDob(this.owner);
        return Unit.a;
    }
}
