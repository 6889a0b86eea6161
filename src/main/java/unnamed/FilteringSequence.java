/*
 * Wraps a sequence in a lazy filter. Each iterator pulls from a fresh source iterator and tests
 * elements only as they are asked for.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Lazily keeps the elements whose predicate result equals sendWhen: true keeps the matches, false
 * keeps the rest.
 */
public final class FilteringSequence<T> implements Sequence<T> {
    private final Sequence<T> sequence;
    private final boolean sendWhen;
    private final Function1<? super T, Boolean> predicate;

    public FilteringSequence(Sequence<T> sequence, boolean sendWhen, Function1<? super T, Boolean> predicate) {
        this.sequence = sequence;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private final Iterator<T> source = sequence.iterator();
            // While ready is true, nextItem holds a matching element that has not been returned,
            // so repeated hasNext calls consume nothing more.
            private boolean ready;
            private T nextItem;

            @Override
            public boolean hasNext() {
                while (!ready && source.hasNext()) {
                    T item = source.next();
                    // For example, 1, 2, 3, 4 with an is-even predicate and sendWhen false yields
                    // 1 and 3.
                    if (predicate.invoke(item) == sendWhen) {
                        nextItem = item;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                ready = false;
                T item = nextItem;
                // Cleared so the iterator keeps no reference to an element it has handed out.
                nextItem = null;
                return item;
            }
        };
    }
}
