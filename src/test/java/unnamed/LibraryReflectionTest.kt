/*
 * Checks reflection helpers over Kotlin's internal descriptors. A type delegate must keep its
 * annotations when its underlying type is replaced. A byte constant prints as a Kotlin literal,
 * and JVM method signatures are built from reflected methods.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.builtins.DefaultBuiltIns
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.name.FqName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LibraryReflectionTest {
    private val builtIns = DefaultBuiltIns()

    @Test
    fun annotatedDelegateKeepsItsAnnotationsAcrossDelegates() {
        // Non-empty annotations with no entries, so identity alone shows which set the replacement
        // carries.
        val annotations = object : Annotations {
            override fun isEmpty() = false
            override fun findAnnotation(fqName: FqName): AnnotationDescriptor? = null
            override fun hasAnnotation(fqName: FqName) = false
            override fun iterator(): MutableIterator<AnnotationDescriptor> = mutableListOf<AnnotationDescriptor>().iterator()
        }
        val annotated = AnnotatedDelegate(builtIns.byteType, annotations)
        // Replacing byte with int keeps the annotations and takes int's type constructor.
        val replaced = annotated.replaceDelegate(builtIns.intType)
        assertSame(annotations, replaced.annotations)
        assertEquals(builtIns.intType.constructor, replaced.constructor)
    }

    @Test
    fun byteValueHasTheByteTypeAndPrintsAsKotlin() {
        val value = ByteValue(-1)
        // Printed as Kotlin source for a byte literal.
        assertEquals("-1.toByte()", value.toString())
        assertEquals(builtIns.byteType, value.getType(builtIns.builtInsModule))
    }

    @Test
    fun methodSignatureIsNameAndJvmDescriptors() {
        val substring = String::class.java.getMethod("substring", Int::class.java, Int::class.java)
        // The name is followed by JVM descriptors: each int as I, and String as its slashed class
        // name.
        assertEquals("substring(II)Ljava/lang/String;", MethodSignatures.methodSignature(substring))
        val wait = Any::class.java.getMethod("wait", Long::class.java)
        // long is J and the void return is V.
        assertEquals("wait(J)V", MethodSignatures.methodSignature(wait))
    }
}
