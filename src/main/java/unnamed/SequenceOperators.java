/*
 * Builds sequence operations by handing the receiver to wrapper sequence classes, and only
 * toArrayList iterates anything here. mapNotNull is a MappingSequence passed through filterNot
 * with IsNullPredicate, and plus is a flatten over two sequences. The operators are therefore
 * composed from one another rather than repeating logic. flatMap hands FlatteningSequence
 * IteratorReference, a function object that calls Sequence.iterator.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public class SequenceOperators {
    /**
     * Nothing is read from the sequence here, and the wrapper is returned as it is.
     */
    public static final <T> Iterable<T> asIterable(Sequence<? extends T> sequence) {
        return new SequenceIterable(sequence);
    }

    /**
     * A negative count throws. Takeable sequences take a positive count themselves, and other
     * sequences are wrapped lazily.
     */
    public static final <T> Sequence<T> take(Sequence<? extends T> sequence, int n) {
        boolean countValid = n >= 0;
        if (!countValid) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        // A count of zero needs no wrapper: the empty sequence comes back without touching the
        // input, so take(s, 0) never iterates s.
        if (n != 0) {
            return sequence instanceof Takeable ? ((Takeable) sequence).take(n) : new TakeSequence(sequence, n);
        }
        return SequencesKt.emptySequence();
    }

    /**
     * The true flag makes FilteringSequence keep the elements that match.
     */
    public static final <T> Sequence<T> filter(Sequence<? extends T> sequence, Function1<? super T, Boolean> predicate) {
        // A null predicate throws at once here rather than later during iteration, and the
        // sequence parameter gets no such check.
        Intrinsics.checkNotNullParameter(predicate, "predicate");
        return new FilteringSequence(sequence, true, predicate);
    }

    /**
     * The false flag makes FilteringSequence keep the elements that do not match.
     */
    public static final <T> Sequence<T> filterNot(Sequence<? extends T> sequence, Function1<? super T, Boolean> predicate) {
        Intrinsics.checkNotNullParameter(predicate, "predicate");
        return new FilteringSequence(sequence, false, predicate);
    }

    public static final <T, R> Sequence<R> flatMap(Sequence<? extends T> sequence, final Function1<? super T, ? extends Sequence<? extends R>> transform) {
        Intrinsics.checkNotNullParameter(transform, "transform");
        // Each inner sequence is flattened through its own iterator.
        return new FlatteningSequence(sequence, transform, IteratorReference.INSTANCE);
    }

    // Reference to Sequence.iterator() used to flatten the inner sequences.
    private static final class IteratorReference extends FunctionReferenceImpl implements Function1 {
        public static final IteratorReference INSTANCE = new IteratorReference();

        public IteratorReference() {
            // Arity 1: the sequence is the only argument.
            super(1, Sequence.class, "iterator", "iterator()Ljava/util/Iterator;", 0);
        }

        @Override
        public Object invoke(Object o) {
            // An argument that is not a sequence fails this cast with ClassCastException, and a
            // null argument fails the next check.
            Sequence p1 = (Sequence) o;
            Intrinsics.checkNotNullParameter(p1, "p1");
            return p1.iterator();
        }
    }

    public static final <T, R> Sequence<R> map(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transform) {
        Intrinsics.checkNotNullParameter(transform, "transform");
        return new MappingSequence(sequence, transform);
    }

    public static final <T, R> Sequence<R> mapNotNull(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transform) {
        Intrinsics.checkNotNullParameter(transform, "transform");
        // Maps lazily, then drops null results. The transform runs once per element as the
        // sequence is iterated.
        return filterNot(new MappingSequence(sequence, transform), IsNullPredicate.INSTANCE);
    }

    /**
     * The receiver comes first, so the element is yielded only after the receiver runs out, and an
     * infinite receiver never reaches it.
     */
    public static final <T> Sequence<T> plus(Sequence<? extends T> sequence, T element) {
        // Yields the receiver's elements followed by the single element, and evaluates nothing
        // until iterated.
        return SequencesKt.flatten((Sequence) SequencesKt.sequenceOf(new Sequence[]{sequence, SequencesKt.sequenceOf(element)}));
    }

    public static final <T> List<T> toList(Sequence<? extends T> sequence) {
        // The sequence is walked once into an ArrayList, which Kotlin's toList then copies; an
        // empty sequence gives the shared empty list.
        return CollectionsKt.toList(toArrayList(sequence));
    }

    /**
     * Walks the whole sequence once. This never returns for an infinite sequence.
     */
    public static final <T> List<T> toArrayList(Sequence<? extends T> sequence) {
        // Each call makes a new ArrayList, so the caller owns the result and may change it.
        ArrayList<T> destination = new ArrayList<>();
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            T item = it.next();
            destination.add(item);
        }
        return destination;
    }
}
