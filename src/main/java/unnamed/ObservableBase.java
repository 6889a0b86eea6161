/*
 * Like Object's own toString, but with the simple rather than fully qualified class name.
 */
package unnamed;

/**
 * Base of the state nodes; prints as its simple class name and identity address.
 */
public class ObservableBase {
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + ObjectIds.hexAddress(this);
    }
}
