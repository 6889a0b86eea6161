package unnamed;

/**
 * Wrapper that only stores a Delegate and adds no behaviour.
 */
public final class DelegatingWrapper extends BaseWrapper {
    public final Delegate extractor;

    public DelegatingWrapper(Delegate extractor) {
        super();
        this.extractor = extractor;
    }
}
