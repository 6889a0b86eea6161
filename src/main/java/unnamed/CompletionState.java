package unnamed;

/**
 * Marker for a state that is not completed yet.
 */
public interface CompletionState {
}
