package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.h

/**
 * This is true when the descriptor's fully qualified name is a key in KnownNames.names.
 */
class KnownNamePredicate(@JvmField val descriptor: h) : LambdaBase(1), ResponseCallback {
    override fun invoke(p1: Any?): Any {
        return KnownNames.names.containsKey(DescriptorUtils.fqNameOf(descriptor))
    }
}
