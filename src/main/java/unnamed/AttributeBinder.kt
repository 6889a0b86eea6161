/*
 * A one-method contract that turns a view's parsed attributes into a result.
 */
package unnamed

/**
 * Applies the XML attributes of a view of type V; bind returns R.
 */
interface AttributeBinder<V, R> {
    fun bind(parser: AttributeParser): R
}
