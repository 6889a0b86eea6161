package unnamed;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Encodes a collection as a structure whose element at index i is its i-th item, all written with
 * one element serializer.
 */
public abstract class CollectionSerializer<Element, Collection , Builder >
        extends AbstractCollectionSerializer<Element, Collection , Builder > {
    public final KSerializer<Element> elementSerializer;

    public CollectionSerializer(KSerializer elementSerializer, DefaultConstructorMarker marker) {
        super(null);
        this.elementSerializer = elementSerializer;
    }

    @Override
    public final void readAll(CompositeDecoder decoder, Builder builder, int i, int i2) {
        boolean z = true;
        if (!(i2 >= 0)) {
            z = false;
        }
        if (!z) {
            throw new IllegalArgumentException("Size must be known in advance when using READ_ALL".toString());
        }
        if (i2 > 0) {
            int i0 = 0;
            while (true) {
                int next = i0 + 1;
                readElement(decoder, i0 + i, builder, false);
                if (next >= i2) {
                    return;
                }
                i0 = next;
            }
        }
    }

    @Override
    public void readElement(CompositeDecoder decoder, int i, Builder builder, boolean z) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        insert(builder, i, decoder.decodeSerializableElement(getDescriptor(), i, elementSerializer, null));
    }

    @Override
    public void serialize(Encoder encoder, Collection collection) {
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        int size = collectionSize(collection);
        CompositeEncoder composite = encoder.beginCollection(getDescriptor(), size);
        Iterator<Element> iterator = collectionIterator(collection);
        // Exactly size elements are written. The iterator must yield at least that many, or next
        // throws.
        if (size > 0) {
            int i0 = 0;
            while (true) {
                int i = i0 + 1;
                composite.encodeSerializableElement(getDescriptor(), i0, elementSerializer, iterator.next());
                if (i >= size) {
                    break;
                }
                i0 = i;
            }
        }
        composite.endStructure(getDescriptor());
    }

    @Override
    public abstract SerialDescriptor getDescriptor();

    public abstract void insert(Builder builder, int index, Element element);
}
