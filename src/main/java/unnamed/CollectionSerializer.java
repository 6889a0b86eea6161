/*
 * Base serializer for collection-like types, where subclasses supply the descriptor, insert, and
 * the size and iterator helpers. serialize opens a collection with the element count, writes each
 * element by index through elementSerializer, then ends the structure. On the reading side,
 * readAll loops over a known number of indices and calls readElement, which decodes one element
 * and hands it to insert on the builder.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;

public abstract class CollectionSerializer<Element, Collection , Builder >
        extends AbstractCollectionSerializer<Element, Collection , Builder > {
    public final KSerializer<Element> elementSerializer;

    public CollectionSerializer(KSerializer elementSerializer, DefaultConstructorMarker marker) {
        super(null);
        this.elementSerializer = elementSerializer;
    }

    @Override
    public final void readAll(CompositeDecoder decoder, Builder builder, int startIndex, int size) {
        // A negative size means the count is unknown, and bulk reading refuses it. For example,
        // startIndex 2 with size 3 reads indices 2, 3 and 4, while size 0 reads nothing.
        boolean sizeKnown = true;
        if (!(size >= 0)) {
            sizeKnown = false;
        }
        if (!sizeKnown) {
            throw new IllegalArgumentException("Size must be known in advance when using READ_ALL");
        }
        if (size > 0) {
            int index = 0;
            while (true) {
                int next = index + 1;
                readElement(decoder, index + startIndex, builder, false);
                if (next >= size) {
                    return;
                }
                index = next;
            }
        }
    }

    @Override
    public void readElement(CompositeDecoder decoder, int index, Builder builder, boolean checkIndex) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        // The same index is used both to decode from the descriptor and as the insert position in
        // the builder.
        insert(builder, index, decoder.decodeSerializableElement(getDescriptor(), index, elementSerializer, null));
    }

    @Override
    public void serialize(Encoder encoder, Collection collection) {
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        // Exactly size calls to next() are made, so the iterator must yield at least that many
        // elements. With size 0, only the begin and end calls happen.
        int size = collectionSize(collection);
        CompositeEncoder composite = encoder.beginCollection(getDescriptor(), size);
        Iterator<Element> iterator = collectionIterator(collection);
        if (size > 0) {
            int index = 0;
            while (true) {
                int next = index + 1;
                composite.encodeSerializableElement(getDescriptor(), index, elementSerializer, iterator.next());
                if (next >= size) {
                    break;
                }
                index = next;
            }
        }
        composite.endStructure(getDescriptor());
    }

    @Override
    public abstract SerialDescriptor getDescriptor();

    public abstract void insert(Builder builder, int index, Element element);
}
