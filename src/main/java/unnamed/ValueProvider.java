package unnamed;

/**
 * A callback with no arguments that returns R. The click handlers use it with UnitValue.
 */
public interface ValueProvider<R> extends Invokable<R> {
    R provide();
}
