/*
 * Gives kotlinx.serialization's tagged decoder string tags taken from element names. getTag
 * returns the bare name from elementName with no parent prefix, so field b nested inside a is
 * tagged b. The parent tag is fetched and null-checked but does not change the result.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.descriptors.SerialDescriptor;

public abstract class TaggedDecoder extends kotlinx.serialization.internal.TaggedDecoder<String> {
    @Override
    public String getTag(SerialDescriptor descriptor, int index) {
        Intrinsics.checkNotNullParameter(descriptor, "<this>");
        String childName = elementName(descriptor, index);
        Intrinsics.checkNotNullParameter(childName, "nestedName");
        String parentName = getCurrentTagOrNull();
        Intrinsics.checkNotNullParameter(parentName == null ? "" : parentName, "parentName");
        Intrinsics.checkNotNullParameter(childName, "childName");
        return childName;
    }
    /**
     * Subclasses may override this to choose other names; by default it returns the descriptor's
     * element name at index.
     */
    public String elementName(SerialDescriptor descriptor, int index) {
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        return descriptor.getElementName(index);
    }
}
