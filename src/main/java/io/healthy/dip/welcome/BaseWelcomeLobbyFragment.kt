package io.healthy.dip.welcome

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import io.healthy.dip.R
import io.healthy.dip.config.CustomBlockFlowAlertParams
import io.healthy.shared.views.StyledTextView
import io.healthy.urine.model.Model
import io.healthy.urine.model.PreScanFlowState
import io.healthy.urine.model.hasSyncableData
import io.healthy.urine.model.resetChatSound
import io.healthy.urine.model.reducers.Actions

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import unnamed.AlertClickListener
import unnamed.AlertData
import unnamed.AlertDialogFragment
import unnamed.AppComponent
import unnamed.AppLog
import unnamed.AppContainer
import unnamed.AppInfoProvider
import unnamed.BaseAlertFragment
import unnamed.BaseWelcomeViewModel
import unnamed.ChatSupportProvider
import unnamed.ClickRouter
import unnamed.DimenUtils
import unnamed.Interpolators
import unnamed.LobbyPresenter
import unnamed.SessionInfo
import unnamed.StartTestLongClickListener
import unnamed.WelcomeViewModel
import unnamed.openSupportChat
import unnamed.openSupportScreen

/**
 * Fragment responsible for the Welcome Screen.
 */
abstract class BaseWelcomeLobbyFragment : BaseAlertFragment(), BaseWelcomeViewModel.Listener, AlertClickListener, LobbyPresenter {

    /**
     * The Welcome Lobby View Model.
     */
    @Inject
    internal lateinit var welcomeViewModel: WelcomeViewModel

    /**
     * Welcome title of the Welcome Fragment.
     */
    lateinit var welcomeTitle: StyledTextView

    /**
     * Welcome text of the Welcome Fragment.
     */
    lateinit var welcomeText: StyledTextView

    /**
     * Start test button of the Welcome Fragment.
     */
    lateinit var buttonStartTest: AppCompatTextView

    /**
     * Buttons container of the Welcome Fragment.
     */
    lateinit var buttonsContainer: LinearLayoutCompat

    /**
     * State model.
     */
    @Inject
    internal lateinit var model: Model

    /**
     * Preferences.
     */
    @Inject
    internal lateinit var preferences: SessionInfo

    /**
     * App utils.
     */
    @Inject
    lateinit var appUtils: AppInfoProvider

    /**
     * Support Chat Provider.
     */
    @Inject
    internal lateinit var supportChatProvider: ChatSupportProvider

    /**
     * The name of the animation file to load.
     */
    open var animationFileName = LAYOUT_LOBBY_1_ANIMATION

    // region Lifecycle

    /**
     * Binds the view model and starts its initialization.
     */
    override fun onResume() {
        super.onResume()
        // The listener is bound before initialization starts, so callbacks raised by initialize()
        // can reach this fragment.
        welcomeViewModel.bindListener(this)

        with(welcomeViewModel) {
            // A completed or cancelled Job cannot parent new coroutines: a child launched under it
            // is cancelled at once. So a fresh Job replaces it on each resume after a pause.
            if (initializationJob.isCompleted || initializationJob.isCancelled) {
                initializationJob = Job()
            }

            // Launching with initializationJob as context makes initialize() a child of that job,
            // so the cancel in onPause also cancels this coroutine.
            CoroutineScope(dispatchers.context()).launch(initializationJob) {
                initialize()
            }
        }
    }

    /**
     * Injects the dependencies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppContainer.component.inject(this)
        // Injection runs before super.onCreate, so the injected fields are set before the base
        // onCreate runs.
        super.onCreate(savedInstanceState)
    }

    /**
     * Cancels the initialization and unbinds the view model.
     */
    override fun onPause() {
        welcomeViewModel.run {
            // The job is cancelled, the initialization flow state is saved back as INITIAL and the
            // listener is unbound before super.onPause. The next onResume then launches
            // initialization again under a new Job.
            initializationJob.cancel()
            model.dispatchAndSave(Actions.UpdateInitializationFlowState(
                    PreScanFlowState.InitializationFlowState.INITIAL))
            bindListener(null)
        }

        super.onPause()
    }

    /**
     * Resets the chat sound and the scan session data.
     */
    override fun onStart() {
        super.onStart()

        // Each start resets the chat sound, cleans the scan session and zeroes the upload and scan
        // enqueue markers.
        with(welcomeViewModel) {
            model.resetChatSound()
            model.dispatch(Actions.CleanScanSession())
            preferences.run {
                uploadEnqueue = 0L
                scanEnqueued = false
            }

            AppLog.info("Initialized")
        }

        preferences.scanEnqueued = false
    }

    /**
     * Inflates the layout and binds its views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val v = inflater.inflate(LAYOUT_ID, container, false)

        with(v) {
            /**
             * Welcome title of the Welcome Fragment.
             */
            welcomeTitle = findViewById(R.id.tv_welcome_title)

            /**
             * Welcome text of the Welcome Fragment.
             */
            welcomeText = findViewById(R.id.tv_welcome_text)

            /**
             * Start test button of the Welcome Fragment.
             */
            buttonStartTest = findViewById(R.id.button_start_test)

            /**
             * Buttons container of the Welcome Fragment.
             */
            buttonsContainer = findViewById(R.id.buttons_container)
        }

        return v
    }

    /**
     * Sets up listeners of the Start Test button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonStartTest.setOnClickListener(ClickRouter(this))
        buttonStartTest.setOnLongClickListener(StartTestLongClickListener(this))
    }

    // endregion

    // region Alert callbacks

    /**
     * This callback is called when the alert is dismissed.
     */
    override fun onAlertDismissed() {
        welcomeViewModel.handleAlertDismissed()
    }

    /**
     * This callback is called when the alert's positive button is clicked.
     */
    override fun onAlertConfirmed() {
        welcomeViewModel.handleAlertConfirmed()
    }

    /**
     * This callback is called when the alert's negative button is clicked.
     */
    override fun onAlertCancelled() {
        welcomeViewModel.handleAlertCancelled()
    }

    // endregion

    // region Initial UI

    /**
     * Shows the initial UI with a fade-in animation.
     */
    override fun animateInitialUi() {
        // An empty title is set GONE instead of faded in. Title and text fade from their current
        // alpha; in this class only hideInitialUi sets that to 0.
        welcomeTitle.applyIfTextNotEmpty {
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(350L).setInterpolator(Interpolators.DEFAULT).start()
        }

        welcomeText.apply {
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(350L).setInterpolator(Interpolators.DEFAULT).start()
        }

        buttonsContainer.apply {
            visibility = View.VISIBLE
            // The buttons always start hidden and shifted down by screen_size_24, then slide up to
            // 0 while fading in over 350 ms.
            alpha = 0f
            translationY = DimenUtils.getDimension(activity, R.dimen.screen_size_24)
            animate().alpha(1f).translationY(0f).setDuration(350L)
                    .setInterpolator(Interpolators.DEFAULT).start()
        }
    }

    /**
     * Shows the initial UI without animation.
     */
    override fun showInitialUi() {
        welcomeTitle.applyIfTextNotEmpty {
            visibility = View.VISIBLE
            alpha = 1f
        }

        welcomeText.apply {
            visibility = View.VISIBLE
            alpha = 1f
        }

        buttonsContainer.apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * Handle hide initial UI event.
     */
    override fun hideInitialUi() {
        welcomeTitle.applyIfTextNotEmpty {
            visibility = View.INVISIBLE
            alpha = 0f
        }

        welcomeText.apply {
            visibility = View.INVISIBLE
            alpha = 0f
        }

        buttonsContainer.apply {
            // INVISIBLE keeps the title and text space in the layout, while GONE removes the
            // buttons container from it.
            visibility = View.GONE
        }
    }

    /**
     * Runs [block] on this view when it has text, otherwise hides the view.
     */
    fun TextView.applyIfTextNotEmpty(block: TextView.() -> Unit) {
        if (text.isNotEmpty()) {
            block()
        } else {
            // Empty text makes the view GONE whatever the block does, so hide, show and animate
            // all skip an empty title.
            visibility = View.GONE
        }
    }

    /**
     * Returns the name of the lobby animation file.
     */
    override fun lobbyAnimationFile(): String {
        // Subclasses pick another file by overriding animationFileName.
        return animationFileName
    }

    // endregion

    // region Test start

    /**
     * Starts the test flow once camera access is granted, asking for it otherwise.
     */
    override fun startTest() {
        // The flow starts only when an activity is attached and CAMERA is already granted.
        // Otherwise the permission is requested with code 100 and nothing else happens here,
        // because the result arrives later through the permission callback. With no activity,
        // nothing happens.
        if (activity?.let {
                    if (ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        true
                    } else {
                        // 100 is the camera permission request code; the answer comes to
                        // onRequestPermissionsResult
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
                        false
                    }
                } == true) activity?.also { appUtils.startInstructions(it, true) }
    }

    /**
     * The camera permission's answer: granted starts the test, refused shows its alert.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != 100) return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startTest() else showCameraPermissionDeniedAlert()
    }

    /**
     * Starts the test flow without camera access.
     */
    override fun startTestWithoutCamera() {
        // Passes false where startTest passes true, so the flow starts without camera access.
        activity?.also { appUtils.startInstructions(it, false) }
    }

    // endregion

    // region Alerts

    /**
     * Shows an [AlertDialogFragment] for the given [data], set up by [configure].
     */
    private inline fun showDialog(data: AlertData, configure: AlertDialogFragment.() -> Unit) {
        val analytics = alertManager.analytics
        // With no attached activity, no alert is shown.
        activity?.let { activity ->
            val alert = AlertDialogFragment(activity, data, analytics)
            alert.configure()
            // Every alert is added with the same empty tag.
            alert.show(activity.supportFragmentManager.beginTransaction(), "")
        }
    }

    /**
     * Shows the unanalyzed file alert when there is data to sync, the no consent alert otherwise.
     */
    override fun showUnanalyzedFileAlert() {
        fun showNoConsentDialog() {
            showDialog(AlertData.NoConsent()) {
                // Inside the configure block, this is the AlertDialogFragment, so this::dismiss
                // closes the alert. Fragment members need this@BaseWelcomeLobbyFragment.
                onPositiveClick = this::dismiss
                onNegativeClick = {
                    this.activity?.openSupportChat(model, preferences, jsonFileStore, supportChatProvider)
                }
            }
        }

        // The unanalyzed file alert is shown only when the model has syncable data; otherwise the
        // no consent alert appears instead.
        if (model.hasSyncableData) {
            showDialog(AlertData.UnanalyzedFile()) {
                onPositiveClick = this::dismiss
                onNegativeClick = this@BaseWelcomeLobbyFragment::showSupport
            }
        } else {
            showNoConsentDialog()
        }
    }

    /**
     * Show a Bluetooth Enable alert to the user.
     */
    override fun showBluetoothDisabledAlert() {
        showDialog(AlertData.DisabledBluetooth()) {
            onPositiveClick = this@BaseWelcomeLobbyFragment::showSupport
        }
    }

    /**
     * Show a no internet alert to the user.
     */
    override fun showNoInternetAlert() {
        showDialog(AlertData.NoInternet()) {
            onPositiveClick = this@BaseWelcomeLobbyFragment::showSupport
            onNegativeClick = this::dismiss
        }
    }

    /**
     * Show an alert for camera permission errors.
     */
    override fun showCameraPermissionDeniedAlert() {
        showDialog(AlertData.CameraPermissionDenied()) {
            onPositiveClick = this@BaseWelcomeLobbyFragment::startTestWithoutCamera
        }
    }

    /**
     * Display an alert with a message.
     * It updates the alert title, text, and buttons based on the provided [CustomBlockFlowAlertParams].
     * It is used to show custom alerts that are not part of the standard pre-defined alerts.
     */
    override fun showBlockFlowAlert(params: CustomBlockFlowAlertParams) {
        // The negative button is set up only when params has a secondary button.
        showAlert(AlertData.LogicFlowAlert()) {
            getTitleView().apply { text = params.title; visibility = View.VISIBLE }
            setMessage(params.body)

            getPositiveButton().apply { text = params.primaryButton.title; visibility = View.VISIBLE }
            onPositiveClick = {
                handleButtonAction(params.primaryButton.action, params.primaryButton.link)
            }

            params.secondaryButton?.also {
                with(getNegativeButton()) {
                    text = it.title
                    visibility = View.VISIBLE
                }
                onNegativeClick = {
                    handleButtonAction(it.action, it.link)
                }
            }
        }
    }

    /**
     * Opens the app's store page, falling back to the web store page.
     */
    override fun openAppStore() {
        AppLog.info("Showing Instruction view")

        // ActivityNotFoundException means no app handles the market URI, so the web store page is
        // tried next. If nothing handles that either, the error is only logged.
        try {
            startActivity(
                    Intent(Intent.ACTION_VIEW,
                            "market://details?id=${requireActivity().packageName}".toUri()))
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(
                        Intent(Intent.ACTION_VIEW,
                                "https://play.google.com/store/apps/details?id=${requireActivity().packageName}".toUri()))
            } catch (e: ActivityNotFoundException) {
                AppLog.error("No browser installed on the device", null, e)
            }
        }
    }

    /**
     * Handles alert button actions based on the configuration provided in [CustomBlockFlowAlertParams].
     */
    private fun handleButtonAction(
            action: CustomBlockFlowAlertParams.BlockFlowButtonConfig.Action,
            link: String?
    ) {
        when(action) {
            CustomBlockFlowAlertParams.BlockFlowButtonConfig.Action.DISMISS -> {}
            CustomBlockFlowAlertParams.BlockFlowButtonConfig.Action.SUPPORT -> showSupport()
            // A null link makes this action do nothing.
            CustomBlockFlowAlertParams.BlockFlowButtonConfig.Action.LINK -> link?.let {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, it.toUri()))
                } catch (e: ActivityNotFoundException) {
                    AppLog.error("No browser installed on the device", e)
                }
            }
        }
    }

    /**
     * Show a Support view to the user.
     */
    override fun showSupport() {
        AppLog.info("Showing support view")
        activity?.also { it.openSupportScreen() }
    }

    // endregion

    // region LobbyPresenter

    fun getPresenter() = welcomeViewModel

    override fun getSplashAnimation() = lobbyAnimationFile()

    override fun onRestarted() = showInitialUi()

    override fun onSplashStart() = hideInitialUi()

    override fun onSplashEnd() = animateInitialUi()

    // endregion

    companion object {
        private const val LAYOUT_ID = R.layout.fragment_welcome_lobby
        private const val LAYOUT_LOBBY_1_ANIMATION = "lobby1_welcome.json"
    }

}
