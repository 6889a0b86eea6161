package unnamed;

/**
 * Base of the wrappers that hold a Delegate.
 */
public class BaseWrapper {
}
