/*
 * An IncompleteState that always reports itself active and returns itself as its instance;
 * toString defers to ObservableBase.
 */
package unnamed;

public final class AlwaysActiveMarker extends ObservableBase implements IncompleteState {

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public AlwaysActiveMarker getInstance() {
        return this;
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
