package unnamed;

import java.lang.reflect.Method;

public final class MethodSignatures {
    /**
     * Joins the name, the parameter types in parentheses with no separator, and then the return
     * type.
     */
    public static final String methodSignature(Method method) {
        String name = method.getName();
        Class<?>[] parameterTypes = method.getParameterTypes();
        Intrinsics.k(parameterTypes, "parameterTypes");
        String parameters = ArraysKt___ArraysKt.h0(parameterTypes, "", "(", ")", 0, null, ParameterTypeDescriptor.INSTANCE, 24);
        Class<?> returnType = method.getReturnType();
        Intrinsics.k(returnType, "returnType");
        return name + parameters + TypeNames.descriptorOf(returnType);
    }
}
