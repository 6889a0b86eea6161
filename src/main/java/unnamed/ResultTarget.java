package unnamed;

/**
 * Where a ResultCallbackAdapter sends the results it receives.
 */
public interface ResultTarget {
}
