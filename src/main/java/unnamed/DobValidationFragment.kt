/*
 * Shows a date-of-birth entry screen with a background video and passes the entered date to a view
 * model shared with the hosting DobActivity. It redraws a loading overlay or a network warning
 * whenever that view model calls DobEventListener.refreshState. The fragment registers itself as
 * the view model's listener only between onStart and onStop, and refreshes once at each onStart.
 * Whether the network warning was already shown survives recreation through the saved instance
 * state, and it decides whether cancelling the warning opens support.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isInvisible
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.ui.PlayerView
import io.healthy.dip.R
import io.healthy.dip.dob.DobActivity
import io.healthy.dip.dob.LoadingState
import io.healthy.dip.view.DateInputView
import java.util.Date

class DobValidationFragment : Fragment(), DobEventListener {
    lateinit var dobVM: DobViewModel
    lateinit var analytics: Analytics
    private lateinit var configRepository: AppInfoProvider

    private var warningDialog: CancellationDialog? = null
    /**
     * Set on the first FAILED state and never cleared, and restored in onCreate so a recreated
     * screen still knows the warning was seen.
     */
    private var wasNetworkWarningDisplayed: Boolean = false

    private lateinit var dobInputView: DateInputView
    private lateinit var submitButton: AppCompatTextView
    private lateinit var loaderView: LottieAnimationView
    private lateinit var animationLayout: FrameLayout
    private lateinit var videoView: PlayerView
    private lateinit var closeBtn: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        val appComponent = AppContainer.component

        // The view model is the screen's own; the fragment shares it with its DobActivity.
        with(appComponent) {
            dobVM = (requireActivity() as DobActivity).getViewModel()
            this@DobValidationFragment.analytics = analyticsProvider.get()
            configRepository = appInfoProvider.get()
        }
        super.onCreate(savedInstanceState)

        // Defaults to false on a fresh start, when there is no saved bundle.
        wasNetworkWarningDisplayed = savedInstanceState?.getBoolean(WAS_NETWORK_WARNING) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_date_of_birth_validation, container, false)
        with(root) {
            videoView = findViewById(R.id.video_view_dob_validation)
            submitButton = findViewById(R.id.btn_dob_validation_save)
            dobInputView = findViewById(R.id.input_dob_validation)
            closeBtn = findViewById(R.id.iv_dob_validation_close)
            loaderView = findViewById(R.id.loaderLottie)
            animationLayout = findViewById(R.id.animationLayout)
        }

        return root
    }
    override fun onPause() {
        // Clearing the reference matters because refreshState only shows a new warning while this
        // is null, so a FAILED state seen after resuming can show the dialog again.
        warningDialog?.dismiss()
        warningDialog = null
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(WAS_NETWORK_WARNING, wasNetworkWarningDisplayed)
        super.onSaveInstanceState(outState)
    }


    override fun onStart() {
        super.onStart()

        // Attached here and detached in onStop, so the view model can reach this fragment only
        // while it is started.
        dobVM.eventListener = this
        dobInputView.setEventsListener(object : DateInputView.EventsListener {
            // Both callbacks read the view's current date rather than trusting the event, so
            // Submit is enabled exactly when a date is present.
            override fun onDateSelected(date: Date) { submitButton.isEnabled = dobInputView.date != null }
            override fun onDateCleared() { submitButton.isEnabled = dobInputView.date != null }
        })

        // Sets the enabled state for whatever date the input already holds, since no event fires
        // for it.
        submitButton.isEnabled = dobInputView.date != null

        videoView.playVideo("vid_dob")

        // Catches up with any state change that happened while the listener was detached.
        refreshState()
    }

    override fun onStop() {
        dobVM.eventListener = null
        dobInputView.setEventsListener(null)

        videoView.pausePlayer()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup listeners
        submitButton.setOnClickListener { submitDob(this) }
        closeBtn.setOnClickListener { goBack(this) }
    }

    /**
     * Returns null and shows nothing when the fragment has no activity; onAction runs before show,
     * so the caller's callbacks are in place before the dialog can be used.
     */
    fun showNetworkWarning(config: DialogConfig, onAction: (CancellationDialog) -> Unit): CancellationDialog? {
        val dialogAnalytics = analytics
        return activity?.let {
            CancellationDialog(it, config, dialogAnalytics)
                    .also(onAction)
                    .also { dialog -> dialog.show(it.supportFragmentManager.beginTransaction(), "") }
        }
    }

    override fun refreshState() {
        // Posted to the UI thread so views are touched on the main thread whatever thread calls
        // this; when the fragment is detached, nothing runs.
        activity?.runOnUiThread {
            val viewState = dobVM.getViewState()

            with(viewState) {
                when (loadingState) {
                    LoadingState.LOADING -> {
                        loaderView.playAnimation()
                        animationLayout.isInvisible = false
                        // Leaves the lambda early, so the pause and hide steps below are skipped
                        // while loading.
                        return@runOnUiThread
                    }
                    // A check that could not be made is offered again; after the first time, cancel
                    // leads to support.
                    LoadingState.FAILED -> if (warningDialog == null) {
                        // Read before the flag is set, so it is false on the first failure and
                        // true on every later one, including after recreation; both callbacks
                        // clear warningDialog so the next failure can show a fresh dialog, and
                        // confirm resubmits the current date.
                        val again = wasNetworkWarningDisplayed
                        wasNetworkWarningDisplayed = true
                        warningDialog = showNetworkWarning(DialogConfigs.NoNetwork()) { dialog ->
                            dialog.onConfirm = { warningDialog = null; submitDob(this@DobValidationFragment) }
                            dialog.onCancel = { warningDialog = null; if (again) openSupport(false) }
                        }
                    }
                    else -> Unit
                }

                // Reached for FAILED and every other non-loading state, so the overlay is hidden
                // whenever loading has ended.
                loaderView.pauseAnimation()
                animationLayout.isInvisible = true
            }
        }
    }

    fun openSupport(restartApp: Boolean) {
        analytics.logEvent(AnalyticsEvent.SUPPORT_CLICKED, "From Date of birth Validation Page")
        // Without an attached activity the support screen is not opened, though the click is still
        // logged.
        activity?.also { FragmentStateChecker.openSupportScreen(it, restartApp) }
    }

    companion object {
        private const val WAS_NETWORK_WARNING = "wasNetworkWarningDisplayed"

        @JvmStatic
        fun submitDob(fragment: DobValidationFragment) = with(fragment) {
            // Sends the input's date formatted by Utils.formatDate; this also runs for the
            // dialog's retry, which does not look at the button's enabled state.
            dobVM.enterDob(Utils.formatDate(dobInputView))
        }

        fun goBack(fragment: DobValidationFragment)  {
            fragment.dobVM.back()
        }
    }

}
