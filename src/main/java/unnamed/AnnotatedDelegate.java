/*
 * Wraps a SimpleType so that it behaves like its delegate but reports the Annotations passed to
 * the constructor instead. Swapping the delegate through replaceDelegate keeps those annotations,
 * so they stay attached when the wrapped type is replaced.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import kotlin.reflect.jvm.internal.impl.types.DelegatingSimpleType;
import kotlin.reflect.jvm.internal.impl.types.DelegatingSimpleTypeImpl;
import kotlin.reflect.jvm.internal.impl.types.SimpleType;

/**
 * Delegate that provides a custom set of annotations.
 */
public final class AnnotatedDelegate extends DelegatingSimpleTypeImpl {
    /**
     * Returned by getAnnotations in place of whatever annotations the delegate carries.
     */
    public final Annotations annotations;

    public AnnotatedDelegate(SimpleType delegate, Annotations annotations) {
        super(delegate);
        Intrinsics.checkNotNullParameter(annotations, "annotations");
        this.annotations = annotations;
    }

    @Override
    public DelegatingSimpleType replaceDelegate(SimpleType delegate) {
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        // A new wrapper, not the delegate itself, is returned, so the replacement keeps this
        // instance's annotations.
        return new AnnotatedDelegate(delegate, annotations);
    }

    @Override
    public Annotations getAnnotations() {
        return annotations;
    }
}
