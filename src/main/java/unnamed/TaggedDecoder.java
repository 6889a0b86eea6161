package unnamed;

import kotlinx.serialization.descriptors.SerialDescriptor;

public abstract class TaggedDecoder extends TagDecoderBase {
    @Override
    public Object tagAt(SerialDescriptor descriptor, int index) {
        Checks.checkNotNull(descriptor, "<this>");
        String childName = elementName(descriptor, index);
        Checks.checkNotNull(childName, "nestedName");
        String parentName = (String) currentTag();
        Checks.checkNotNull(parentName == null ? "" : parentName, "parentName");
        Checks.checkNotNull(childName, "childName");
        return childName;
    }
    public String elementName(SerialDescriptor descriptor, int index) {
        // Defaults to the descriptor's declared name.
        Checks.checkNotNull(descriptor, "descriptor");
        return descriptor.getElementName(index);
    }
}
