/*
 * OutputSpec that reports version 0 and is never empty; getDefaultParser returns null, so callers
 * must check for it.
 */
package unnamed;

import com.google.crypto.tink.shaded.protobuf.Parser;

public final class NullOutputSpec implements OutputSpec {
    public NullOutputSpec() {
        super();
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Parser<?> getDefaultParser() {
        return null;
    }
}
