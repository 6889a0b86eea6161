/*
 * Decodes a collection by filling a builder from a composite decoder and then turning the builder
 * into the result with toResult. Subclasses supply the builder and the element reading.
 * collectionSize and collectionIterator are hooks for walking an existing collection, and
 * serialize is left to subclasses.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;

/**
 * Base of the collection serializers: subclasses say how to size, walk and build a collection,
 * and how to read its elements.
 */
public abstract class AbstractCollectionSerializer<Element, Collection, Builder> implements KSerializer<Collection> {
    /**
     * The marker argument is ignored, and the constructor keeps no state.
     */
    public AbstractCollectionSerializer(DefaultConstructorMarker marker) {
    }

    protected abstract int collectionSize(Collection collection);

    protected abstract Iterator<Element> collectionIterator(Collection collection);

    protected abstract Builder builder();

    protected abstract Collection toResult(Builder builder);

    public abstract void readElement(CompositeDecoder decoder, int index, Builder builder, boolean checkIndex);

    public abstract void readAll(CompositeDecoder decoder, Builder builder, int startIndex, int size);

    /**
     * Reads all elements in one go when the format knows the size in advance, else element by
     * element until the decoder reports the end.
     */
    @Override
    public Collection deserialize(Decoder decoder) {
        Builder builder = builder();
        CompositeDecoder composite = decoder.beginStructure(getDescriptor());
        if (composite.decodeSequentially()) {
            // In sequential mode the size is read first and the whole range goes to readAll; for
            // example, a size of 3 means indices 0 to 2.
            readAll(composite, builder, 0, composite.decodeCollectionSize(getDescriptor()));
        } else {
            int index;
            while ((index = composite.decodeElementIndex(getDescriptor())) != CompositeDecoder.DECODE_DONE) {
                // checkIndex is true here because each index comes from the decoder rather than
                // from a local counter.
                readElement(composite, index, builder, true);
            }
        }
        composite.endStructure(getDescriptor());
        return toResult(builder);
    }
}
