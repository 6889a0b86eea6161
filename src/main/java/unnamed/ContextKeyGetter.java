/*
 * Function that looks up the entry for a fixed key in a KeyedContext and returns that entry's
 * element, or null when there is no entry.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Getter of the element instance of the context by key
 */
public final class ContextKeyGetter extends Lambda implements Function1 {

    public final ContextKey contextKey;

    @Override
    public Object invoke(Object context) {
        // The argument must be a KeyedContext; any other type fails the cast with
        // ClassCastException.
        ContextEntry entry = ((KeyedContext) context).findEntry(contextKey);
        return entry == null ? null : entry.getElement();
    }

    public ContextKeyGetter(ContextKey key) {
        super(1);
        contextKey = key;
    }
}
