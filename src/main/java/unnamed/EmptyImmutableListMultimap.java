/*
 * A serializable empty list multimap that forwards every call to Guava's empty immutable instance,
 * with one shared EMPTY value.
 */
package unnamed;

import com.google.common.collect.ForwardingListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;

public class EmptyImmutableListMultimap extends ForwardingListMultimap<Object, Object> implements Serializable {
    /**
     * A fixed serialVersionUID keeps the stream identifier from being computed from the class
     * shape.
     */
    private static final long serialVersionUID = 0;
    public static final EmptyImmutableListMultimap EMPTY = new EmptyImmutableListMultimap();

    public EmptyImmutableListMultimap() {
        super();
    }

    // Guava's own empty list multimap: it holds nothing and refuses every change.
    @Override
    protected ListMultimap<Object, Object> delegate() {
        return ImmutableListMultimap.of();
    }

    /**
     * Deserialisation returns the shared EMPTY instance instead of creating another one.
     */
    private Object readResolve() {
        return EMPTY;
    }
}
