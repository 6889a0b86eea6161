package unnamed

import kotlin.jvm.internal.Lambda
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.load.java.BuiltinSpecialProperties
import kotlin.reflect.jvm.internal.impl.resolve.DescriptorUtils

/**
 * This is true when the descriptor's fully qualified name is a key in the map of built-in
 * properties with known JVM getter names.
 */
class KnownNamePredicate(@JvmField val descriptor: CallableMemberDescriptor) : Lambda<Any>(1), (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        return BuiltinSpecialProperties.INSTANCE.getPROPERTY_FQ_NAME_TO_JVM_GETTER_NAME_MAP().containsKey(DescriptorUtils.getFqNameSafe(descriptor))
    }
}
