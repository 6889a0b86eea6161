/*
 * Adds a public final Delegate reference on top of BaseWrapper.
 */
package unnamed;

public final class DelegatingWrapper extends BaseWrapper {
    public final Delegate delegate;

    public DelegatingWrapper(Delegate delegate) {
        super();
        this.delegate = delegate;
    }
}
