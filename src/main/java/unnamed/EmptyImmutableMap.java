package unnamed;

public class EmptyImmutableMap extends com.google.common.collect.s<Object, Object> {
    private static final long serialVersionUID = 0;
    public static final EmptyImmutableMap EMPTY = new EmptyImmutableMap();

    public EmptyImmutableMap() {
        super((com.google.common.collect.t<Object, com.google.common.collect.r<Object>>) (com.google.common.collect.t) com.google.common.collect.f0.m, 0);
    }

    /**
     * Deserialisation returns the shared EMPTY instance instead of creating another one.
     */
    private Object readResolve() {
        return EMPTY;
    }
}
