/*
 * Builds a signature string for a reflected method: the name, then each parameter type's
 * descriptor from ParameterTypeDescriptor joined with no separator inside parentheses, then the
 * return type's descriptor from ReflectClassUtilKt.getDesc.
 */
package unnamed;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.runtime.structure.ReflectClassUtilKt;

public final class MethodSignatures {
    public static final String methodSignature(Method method) {
        String name = method.getName();
        Class<?>[] parameterTypes = method.getParameterTypes();
        Intrinsics.checkNotNullExpressionValue(parameterTypes, "parameterTypes");
        // The limit of -1 means no truncation, so the "..." marker is never appended.
        String parameters = ArraysKt.joinToString(parameterTypes, "", "(", ")", -1, "...", ParameterTypeDescriptor.INSTANCE);
        Class<?> returnType = method.getReturnType();
        Intrinsics.checkNotNullExpressionValue(returnType, "returnType");
        return name + parameters + ReflectClassUtilKt.getDesc(returnType);
    }
}
