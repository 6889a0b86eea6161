/*
 * As a fun interface, it can be given as a lambda.
 */
package unnamed

/**
 * Told of each change of a code field: the code so far, and whether it has all its digits.
 */
fun interface TextChangeListener {
    fun onTextChanged(code: String, isComplete: Boolean)
}
