/*
 * Holds a form's validation message and passes itself to a callback whenever refresh is called.
 */
package unnamed

/**
 * The outcome of checking a form's input: error is null when it passes, else the message ("" for
 * none). refresh shows it.
 */
class ValidationState(private val onRefresh: (ValidationState) -> Unit) {
    @JvmField
    var error: String? = null

    fun refresh() = onRefresh(this)
}
