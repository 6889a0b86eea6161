package unnamed;

import java.util.Objects;

/**
 * A compile-time constant that holds a byte.
 */
public final class ByteValue extends CompileTimeValue<Byte> {
    public ByteValue(byte b) {
        super(b, 0);
    }

    @Override
    public TypeModel getType(ModuleInfo module) {
        Checks.checkParameter(module, "module");
        BuiltInTypes builtIns = module.getBuiltIns();
        Objects.requireNonNull(builtIns);
        SimpleTypeModel byteType = builtIns.getPrimitiveType(PrimitiveKind.BYTE);
        // Having no built-in byte type is a broken module state, so it throws.
        if (byteType == null) {
            BuiltInTypes.reportNull(56);
            throw null;
        }
        return byteType;
    }

    @Override
    public String toString() {
        // intValue keeps the sign, so a byte of -1 prints as "-1.toByte()".
        return ((Number) this.value).intValue() + ".toByte()";
    }
}
