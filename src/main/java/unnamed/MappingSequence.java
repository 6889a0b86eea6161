/*
 * A lazy map over a Kotlin sequence: each iterator pulls one source element per next call and
 * transforms it only then.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Applies transform to each element as it is read.
 */
public final class MappingSequence<T, R> implements Sequence<R> {
    private final Sequence<T> sequence;
    private final Function1<? super T, ? extends R> transform;

    public MappingSequence(Sequence<T> sequence, Function1<? super T, ? extends R> transform) {
        this.sequence = sequence;
        this.transform = transform;
    }

    @Override
    public Iterator<R> iterator() {
        return new Iterator<R>() {
            private final Iterator<T> source = sequence.iterator();

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public R next() {
                // The transform runs on every read, so iterating twice calls it twice per element;
                // an exhausted source throws as its own next does.
                return transform.invoke(source.next());
            }
        };
    }
}
