/*
 * Wraps a sequence in a lazy flatten: each outer element is transformed and opened only when the
 * previous inner iterator runs dry.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Flattens: transform turns each element into an inner container, and iterator opens it; the
 * inner elements are read in order, lazily.
 */
public final class FlatteningSequence<T, R, E> implements Sequence<E> {
    private final Sequence<T> sequence;
    private final Function1<? super T, ? extends R> transform;
    private final Function1<? super R, ? extends Iterator<? extends E>> iterator;

    public FlatteningSequence(Sequence<T> sequence, Function1<? super T, ? extends R> transform,
            Function1<? super R, ? extends Iterator<? extends E>> iterator) {
        this.sequence = sequence;
        this.transform = transform;
        this.iterator = iterator;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private final Iterator<T> source = sequence.iterator();
            // Null until the first hasNext, which opens the first non-empty inner iterator.
            private Iterator<? extends E> inner;

            @Override
            public boolean hasNext() {
                // Loops past empty inner iterators, so outer elements [a], [], [b, c] yield a, b,
                // c.
                while (inner == null || !inner.hasNext()) {
                    if (!source.hasNext()) {
                        return false;
                    }
                    // transform and iterator each run once per outer element, in order.
                    inner = iterator.invoke(transform.invoke(source.next()));
                }
                return true;
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // hasNext has just made sure inner has an element, so this call cannot run dry.
                return inner.next();
            }
        };
    }
}
