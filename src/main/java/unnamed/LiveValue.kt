/*
 * A plain holder with no observers; only update replaces the value.
 */
package unnamed

/**
 * Holds the latest value handed to update (null until then).
 */
class LiveValue<T> {
    var value: T? = null
        private set

    fun update(value: T) {
        this.value = value
    }
}
