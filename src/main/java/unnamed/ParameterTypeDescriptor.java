/*
 * A stateless function object that maps a class to its JVM descriptor through kotlin-reflect's
 * getDesc, so the single INSTANCE can serve wherever a Function1 is expected.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt;

/**
 * The JVM type descriptor of a class, such as "I" or "Ljava/lang/String;".
 */
public final class ParameterTypeDescriptor extends Lambda<CharSequence> implements Function1<Class<?>, CharSequence> {
    public static final ParameterTypeDescriptor INSTANCE = new ParameterTypeDescriptor();

    public ParameterTypeDescriptor() {
        // Declares the lambda's arity of one.
        super(1);
    }

    @Override
    public CharSequence invoke(Class<?> type) {
        return ReflectClassUtilKt.getDesc(type);
    }
}
