/*
 * Wraps one element, fixed at construction, so it can be kept under a key.
 */
package unnamed;

/**
 * One entry of a KeyedContext: the element stored under a key.
 */
public final class ContextEntry {
    private final Object element;

    public ContextEntry(Object element) {
        this.element = element;
    }

    public Object getElement() {
        return element;
    }
}
