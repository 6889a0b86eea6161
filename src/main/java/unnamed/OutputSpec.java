/*
 * The parser type comes from Tink's shaded copy of protobuf rather than the standalone library.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.Parser;

/**
 * A versioned spec that may be empty and names the parser of its messages.
 */
public interface OutputSpec {
    int getVersion();

    boolean isEmpty();

    Parser<?> getDefaultParser();
}
