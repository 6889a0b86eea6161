/*
 * Limits a Kotlin sequence to its first count elements. Each iterator keeps its own countdown over
 * a fresh source iterator.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.sequences.Sequence;

/**
 * The first count elements of a sequence (count > 0), read lazily.
 */
public final class TakeSequence<T> implements Takeable<T> {
    private final Sequence<T> sequence;
    private final int count;

    public TakeSequence(Sequence<T> sequence, int count) {
        this.sequence = sequence;
        this.count = count;
    }

    // Taking again keeps the smaller count on the same source.
    @Override
    public Sequence<T> take(int n) {
        // Narrowing wraps the original source, not this. So take(5) on a count of 3 returns this,
        // and take(2) returns one wrapper of count 2.
        return n >= count ? this : new TakeSequence<>(sequence, n);
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int left = count;
            private final Iterator<T> source = sequence.iterator();

            @Override
            public boolean hasNext() {
                // left is checked first, so the source is never asked past count: with count 2
                // over a, b, c, c is never read.
                return left > 0 && source.hasNext();
            }

            @Override
            public T next() {
                if (left == 0) {
                    throw new NoSuchElementException();
                }
                left--;
                return source.next();
            }
        };
    }
}
