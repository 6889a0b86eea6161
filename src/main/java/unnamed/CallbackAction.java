/*
 * A zero-argument Kotlin lambda (arity 0 passed to Lambda) whose provide() calls
 * DobValidationFragment.submitDob on the owner and returns Unit.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class CallbackAction extends Lambda implements ValueProvider {
    public final DobValidationFragment owner;

    public CallbackAction(DobValidationFragment owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public Object provide() {
        DobValidationFragment.submitDob(this.owner);
        return Unit.INSTANCE;
    }
}
