/*
 * Drives the welcome screen. initialize hides the initial UI, waits for the flow initialization,
 * then reads the stored block flow to choose between animating the UI in and showing an alert.
 * Alerts sent through showAlert are remembered in shownAlert, so that handleAlertConfirmed can
 * pick the follow-up: the app store, support, or a recent-test screen. Cancelling or dismissing an
 * alert only forgets it. The listener is bound from outside, and every call to it is skipped while
 * it is null.
 */
package unnamed

import android.view.View
import io.healthy.dip.config.CustomBlockFlowAlertParams
import io.healthy.dip.welcome.BaseWelcomeLobbyFragment
import io.healthy.urine.model.Model
import io.healthy.urine.model.reducers.Actions
import kotlinx.coroutines.Job

/**
 * The welcome screen's model: it runs the flow initialization while the screen is shown and tells
 * its listener what to show.
 */
abstract class BaseWelcomeViewModel {
    interface Listener {
        fun animateInitialUi()
        fun showInitialUi()
        fun hideInitialUi()
        fun lobbyAnimationFile(): String
        fun startTest()
        fun startTestWithoutCamera()
        fun showAlert(alertData: AlertData)
        fun showUnanalyzedFileAlert()
        fun showBluetoothDisabledAlert()
        fun showNoInternetAlert()
        fun showCameraPermissionDeniedAlert()
        fun showBlockFlowAlert(params: CustomBlockFlowAlertParams)
        fun openAppStore()
        fun showSupport()
    }

    /**
     * Only bindListener changes it. Binding null unbinds, after which every listener call here is
     * skipped.
     */
    var listener: Listener? = null
        private set

    fun bindListener(listener: Listener?) {
        this.listener = listener
    }
}

class WelcomeViewModel(
    val store: Model,
    val orderStore: OrderStore,
    val deviceChecks: AppInfoProvider,
    val analytics: Analytics,
    val dispatchers: DispatchersProvider,
    private val flowInitialization: FlowInitializationManager,
) : BaseWelcomeViewModel() {
    interface WelcomeListener {
        fun refreshOptionsMenu()
        fun showRecentTestNew()
        fun showRecentTestResults()
    }

    /**
     * What the Start test gate (ClickRouter tag 15) shows through the listener.
     */
    interface WelcomeView {
        fun showRootDetected()
        fun showInitializationFailed()
        fun showCustomBlockAlert(params: CustomBlockFlowAlertParams)
        fun startDemoFlow()
        fun startScanFlow()
    }

    class FeatureFlags {
        fun isDipCheckEnabled() = false
    }

    val featureFlags = FeatureFlags()
    var initializationJob: Job = Job()
    /**
     * Set by showAlert and cleared by each of the three handle methods, so a confirm acts on at
     * most the one alert shown last. The custom block alert goes straight to the listener without
     * setting this, so confirming it does nothing here.
     */
    private var shownAlert: AlertData? = null

    /**
     * Built anew on each read, and null while no listener is bound. The object keeps the listener
     * that was bound when it was read, even after a rebind. Root and initialization alerts go
     * through showAlert so that they are remembered; the other three calls reach the listener
     * directly.
     */
    val view: WelcomeView?
        get() = listener?.let { listener ->
            object : WelcomeView {
                override fun showRootDetected() = showAlert(AlertData.ROOT_DETECTED)
                override fun showInitializationFailed() = showAlert(AlertData.INITIALIZATION_FAILED)
                override fun showCustomBlockAlert(params: CustomBlockFlowAlertParams) = listener.showBlockFlowAlert(params)
                override fun startDemoFlow() = listener.startTestWithoutCamera()
                override fun startScanFlow() = listener.startTest()
            }
        }

    /**
     * The alert is recorded even when no listener is bound, so a later confirm still acts on it.
     */
    fun showAlert(alertData: AlertData) {
        shownAlert = alertData
        listener?.showAlert(alertData)
    }

    /**
     * Runs the flow initialization; a block flow the server set shows its alert instead of the
     * welcome screen.
     */
    suspend fun initialize() {
        listener?.hideInitialUi()
        flowInitialization.initializeFlow()
        // Read only after initializeFlow has returned.
        val preScanFlowState = store.state.preScanFlowState
        // Both null and "" mean no block, and any value not listed also animates the UI in. For
        // "custom", a null customBlockFlowAlertParams makes the let give null, so the elvis
        // animates the UI instead of showing an alert.
        when (preScanFlowState.blockFlow) {
            null, "" -> listener?.animateInitialUi()
            "endOfLife" -> showAlert(AlertData.END_OF_LIFE)
            "expiredKit" -> showAlert(AlertData.EXPIRED_KIT)
            "invalidDevice" -> showAlert(AlertData.INVALID_DEVICE)
            "invalidOsVersion" -> showAlert(AlertData.INVALID_OS_VERSION)
            "invalidAppVersion" -> showAlert(AlertData.INVALID_APP_VERSION)
            "custom" -> preScanFlowState.customBlockFlowAlertParams?.let { listener?.showBlockFlowAlert(it) }
                ?: listener?.animateInitialUi()
            else -> listener?.animateInitialUi()
        }
    }

    fun handleAlertConfirmed() {
        // also clears shownAlert before the branch runs, so a second confirm does nothing. With no
        // alert, null falls to else.
        when (shownAlert?.also { shownAlert = null }) {
            AlertData.INVALID_APP_VERSION -> listener?.openAppStore()
            AlertData.END_OF_LIFE, AlertData.EXPIRED_KIT, AlertData.INVALID_DEVICE, AlertData.INVALID_OS_VERSION -> listener?.showSupport()
            // The two recent-test follow-ups reach only a listener that also implements
            // WelcomeListener; for any other listener they do nothing. This branch marks the alert
            // as viewed in the store before the screen is called, unlike the BLOCK_TEST branch
            // below.
            AlertData.FAILED_ORDER_PERFORMED_RECENTLY, AlertData.SUCCESS_ORDER_PERFORMED_RECENTLY_NEW_TEST -> {
                store.dispatchAndSave(Actions.MarkRecentTestAlertAsViewed(true))
                (listener as? WelcomeListener)?.showRecentTestNew()
            }
            AlertData.SUCCESS_ORDER_PERFORMED_RECENTLY_BLOCK_TEST -> (listener as? WelcomeListener)?.showRecentTestResults()
            else -> Unit
        }
    }

    /**
     * Cancelling and dismissing behave alike: they forget the alert and run none of the follow-ups
     * that confirming would.
     */
    fun handleAlertCancelled() {
        shownAlert = null
    }

    fun handleAlertDismissed() {
        shownAlert = null
    }
}

/**
 * A long press on Start test starts the flow with its demo videos.
 */
class StartTestLongClickListener(private val fragment: BaseWelcomeLobbyFragment) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        fragment.startTestWithoutCamera()
        // Returning true consumes the long press, so no ordinary click follows it.
        return true
    }
}
