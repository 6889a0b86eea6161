/*
 * A shared one-argument Kotlin function object that gives true exactly when its argument is null.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * True for a null element, which filterNot then drops: mapNotNull keeps the elements that are not
 * null.
 */
public final class IsNullPredicate extends Lambda<Boolean> implements Function1<Object, Boolean> {
    public static final IsNullPredicate INSTANCE = new IsNullPredicate();

    public IsNullPredicate() {
        // Lambda's arity argument: this function takes one parameter.
        super(1);
    }

    @Override
    public Boolean invoke(Object element) {
        return element == null;
    }
}
