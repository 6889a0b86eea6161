/*
 * Holds only the Callback type, and the private constructor keeps it from being instantiated.
 */
package unnamed;

/**
 * Hands results on to its callbacks.
 */
public final class ResultDispatcher {
    private ResultDispatcher() {
    }

    /**
     * A receiver of dispatched results.
     */
    public interface Callback {
    }
}
