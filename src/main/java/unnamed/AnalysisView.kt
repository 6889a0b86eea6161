/*
 * Declares the callbacks a view model calls on the analysis screen, plus a kit id check; matches
 * must cover the whole string, so eleven digits or a trailing space fail.
 */
package unnamed

/**
 * The analysis screen, as its view model drives it.
 */
interface AnalysisView {
    fun onSymptomsDone()
    fun onPcpDone()
    fun onEligibilityDone()
    fun onResultsDone()
    /** The view model's state has changed. */
    fun onStateChanged()
}

/**
 * The ID number printed on the kit box: ten digits.
 */
object KitIdValidator {
    private val KIT_ID = Regex("[0-9]{10}")

    fun isValid(kitId: String) = KIT_ID.matches(kitId)
}
