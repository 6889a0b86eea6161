/*
 * TakeSequence implements it by narrowing its own count.
 */
package unnamed;

import kotlin.sequences.Sequence;

/**
 * A sequence that can limit itself to its first n elements without another wrapper.
 */
public interface Takeable<T> extends Sequence<T> {
    Sequence<T> take(int n);
}
