/*
 * Touches the shaded protobuf's empty extension registry once, when this class is first
 * initialized.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.MessageLite;

public class GeneratedMessageInitializer<MessageType extends MessageLite> {
    static {
        ExtensionRegistryLite.getEmptyRegistry();
    }
}
