package unnamed;

/**
 * Delegate that provides a custom set of annotations.
 */
public final class AnnotatedDelegate extends ForwardingDelegate {
    public final Annotations annotations;

    public AnnotatedDelegate(Delegate delegate, Annotations annotations) {
        super(delegate);
        Intrinsics.l(annotations, "annotations");
        this.annotations = annotations;
    }

    @Override
    public DelegateResult replaceDelegate(Delegate delegate) {
        Intrinsics.l(delegate, "delegate");
        return new AnnotatedDelegate(delegate, annotations);
    }

    @Override
    public Annotations getAnnotations() {
        return annotations;
    }
}
