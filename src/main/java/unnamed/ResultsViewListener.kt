/*
 * Declares the callbacks a results screen implements, so the chat controller can drive it.
 */
package unnamed

/**
 * The results screen as ResultsChatController drives it.
 */
interface ResultsViewListener {
    fun requestInAppReview()
    fun openBloodPressure()
    fun onFlowFinished(showSurvey: Boolean)
    fun showCancellationDialog()
    fun showChat()
}
