package unnamed

/**
 * The results screen as ResultsChatController drives it.
 */
interface ResultsViewListener {
    fun requestInAppReview()
    fun openBloodPressure()
    fun onFlowFinished(flow_success: Boolean)
    fun showCancellationDialog()
    fun showChat()
}
