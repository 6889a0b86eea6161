/*
 * Wraps a byte as a Kotlin compile-time integer constant, reports the given module's built-in Byte
 * type as its type, and renders itself as Kotlin source.
 */
package unnamed;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns;
import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.resolve.constants.IntegerValueConstant;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;

public final class ByteValue extends IntegerValueConstant<Byte> {
    public ByteValue(byte b) {
        super(b);
    }

    @Override
    public SimpleType getType(ModuleDescriptor module) {
        // The type is looked up in the given module's built-ins, and a null result becomes an
        // IllegalStateException instead of being returned.
        Intrinsics.checkNotNullParameter(module, "module");
        KotlinBuiltIns builtIns = module.getBuiltIns();
        Objects.requireNonNull(builtIns);
        SimpleType byteType = builtIns.getPrimitiveKotlinType(PrimitiveType.BYTE);
        if (byteType == null) {
            throw new IllegalStateException("No built-in byte type");
        }
        return byteType;
    }

    @Override
    public String toString() {
        // Widening to int prints the signed value, so a byte of -1 renders as -1.toByte().
        return ((Number) getValue()).intValue() + ".toByte()";
    }
}
