/*
 * A base fragment that shows full-screen alerts and cancellation dialogs and reports lobby screens
 * to analytics. Subclasses must assign alertManager, analytics and jsonFileStore before onCreate,
 * which registers the fragment as alertManager's listener. showAlert inflates the alert layout,
 * hands its views to alertManager to handle the buttons, wraps the layout in an
 * AlertDialogFragment and shows it. hideAlert asks alertManager to dismiss the alert. onStart and
 * onStop report a screen event for the four lobby fragments.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.healthy.dip.R

/**
 * This fragment provides helper methods to show fullScreen Alert messages
 */

abstract class BaseAlertFragment : Fragment(), AlertManager.Listener, CancellationDialog.Listener {

    lateinit var alertManager: AlertManager
    lateinit var analytics: Analytics
    lateinit var jsonFileStore: JsonFileStore

    /**
     * The three alert callbacks do nothing here; subclasses override the ones they need.
     */
    override fun onAlertDismissed() {

    }

    override fun onAlertConfirmed() {

    }

    override fun onAlertCancelled() {

    }

    override fun showDialog(
        config: DialogConfig,
        configure: (CancellationDialog) -> Unit
    ): CancellationDialog? {
        val analytics = analytics
        // Returns null without showing anything when the fragment is not attached to an activity.
        return activity?.let {
            CancellationDialog(it, config, analytics).also { fragment ->
                configure(fragment)
                // configure runs before show, so it can set up the dialog before display. The
                // empty tag means the dialog cannot be found again by tag.
                fragment.show(it.supportFragmentManager.beginTransaction(), "")
            }
        }
    }

    /**
     * Requires an attached activity, because activity!! throws otherwise.
     */
    open fun showAlert(alertData: AlertData) {
        AppLog.info("Showing alert $alertData")

        alertData.apply {
            val alertManager = alertManager
            val activity = activity!!

            // The check compares by identity, so an equal but separate AlertData instance still
            // rebuilds the alert.
            if (alertManager.alertData === this && alertManager.dialogFragment?.isVisible == true) {
                // It is displaying the same alert - no need to recreate the view
                return
            }

            // Any earlier alert is dismissed before the new data is stored, so alertManager tracks
            // one alert at a time.
            alertManager.dismissAlert()
            alertManager.alertData = this

            val rootView = activity.window.decorView.rootView as ViewGroup

            // The layout is inflated against the decor root only to get its layout parameters. It
            // is not attached there and becomes the dialog's content view instead.
            @SuppressLint("InflateParams")
            val view = activity.layoutInflater
                .inflate(R.layout.fullscreen_alert, rootView, false)

            val darkView = view.findViewById<View>(R.id.dark_view)

            // alertManager keeps these views so that its own button handlers and its dismissal act
            // on this alert.
            alertManager.run {
                iconView = view.findViewById(R.id.icon)
                titleView = view.findViewById(R.id.title)
                messageView = view.findViewById(R.id.message)
                primaryButton = view.findViewById(R.id.primary_button)
                secondaryButton = view.findViewById(R.id.secondary_button)
                buttonGroup = view.findViewById(R.id.button_group)
            }
            
            val margin = view.resources.getDimensionPixelSize(R.dimen.alert_margin)

            alertManager.run {
                primaryButton.setOnClickListener { onPrimaryButtonClick() }
                secondaryButton.setOnClickListener { onSecondaryButtonClick() }
            }

            val dialogFragment = AlertDialogFragment().also {
                alertManager.dialogFragment = it
            }
            // The alert can be cancelled only when the alert data is cancelable, and the cancel
            // action is wired under the same condition below.
            dialogFragment.isCancelable = cancelable

            // An iconRes of 0 leaves the icon view as it was inflated.
            iconRes.takeIf { it != 0 } ?.run { alertManager.iconView.setImageResource(iconRes) }

            alertManager.titleView.setText(titleRes)

            if (messageArgs != null) {
                val textView = alertManager.messageView
                // messageArgs is copied into an array so it can be spread into getString as format
                // arguments.
                val args = Array(messageArgs.size) {
                    messageArgs[it]
                }
                val messageFormat = alertManager.context.resources.getString(
                    messageRes,
                    *args
                )
                val builder = SpannableStringBuilder(messageFormat)

                var index = 0
                for (arg in args) {
                    index = messageFormat.indexOf(arg, index) + arg.length
                }

                textView.text = builder
            } else {
                alertManager.messageView.setText(messageRes)
            }

            // To avoid excessive wrapping of the message text, use an explicit width based on the
            // measured text width
            val param = alertManager.messageView.layoutParams as ViewGroup.MarginLayoutParams
            // The alert's horizontal padding plus the message's start and end margins are passed
            // to TextMeasure together with the message view.
            val padding = view.paddingLeft + view.paddingRight + param.marginStart + param.marginEnd
            param.width = TextMeasure.measure(alertManager.messageView, padding)
            alertManager.messageView.layoutParams = param

            alertManager.primaryButton.setText(primaryTextRes)

            // With a secondary text, both buttons show and the primary uses button_primary. With
            // 0, the group is hidden and the primary gets the single-button background.
            if (secondaryTextRes != 0) {
                alertManager.buttonGroup.visibility = View.VISIBLE
                alertManager.secondaryButton.setText(secondaryTextRes)
                alertManager.primaryButton.setBackgroundResource(R.drawable.button_primary)
            } else {
                alertManager.buttonGroup.visibility = View.GONE
                alertManager.primaryButton.setBackgroundResource(R.drawable.button_alert_single)
            }

            if (cancelable)
                dialogFragment.cancelAction = alertManager.cancelAction

            dialogFragment.contentView = view

            val transaction = activity.supportFragmentManager.beginTransaction()
            dialogFragment.show(transaction, "FullScreenAlertFragment")
            // Only alerts with a type are reported. ERROR and BOUNDARY map to their own events and
            // every other type maps to ALERT, with analyticsArg as the only argument.
            this.type?.let { type ->
                val event = when (type) {
                    AlertType.ERROR -> AnalyticsEvent.ERROR
                    AlertType.BOUNDARY -> AnalyticsEvent.BOUNDARY
                    else -> AnalyticsEvent.ALERT
                }
                alertManager.analytics.trackEvent(event, arrayOf(analyticsArg), true)
            }
        }
    }

    /**
     * Shows an AlertDialogFragment built from the alert data, set up by configure.
     */
    fun showAlert(alertData: AlertData, configure: AlertDialogFragment.() -> Unit) {
        // Returns silently when detached. Unlike the other overload, it does not store the dialog
        // in alertManager.
        val activity = activity ?: return
        AlertDialogFragment(activity, alertData, analytics).apply(configure)
            .show(activity.supportFragmentManager.beginTransaction(), "")
    }

    open fun hideAlert() {
        AppLog.info("Hiding alert")
        alertManager.dismissAlert()
    }

    fun getLobbyScreen(fragment: Fragment): AnalyticsEvent? {
        // Matches the exact simple class name, so a subclass or a renamed class maps to null and
        // is not reported.
        val screenName = fragment.javaClass.simpleName

        return when (screenName) {
            "WelcomeLobbyFragment" -> AnalyticsEvent.FRAGMENT_LOBBY_1
            "SymptomsLobbyFragment" -> AnalyticsEvent.FRAGMENT_LOBBY_2
            "OnboardingFragment" -> AnalyticsEvent.FRAGMENT_ONBOARDING
            "DiagnosisLobbyFragment" -> AnalyticsEvent.FRAGMENT_LOBBY_3
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // alertManager must already be assigned here, or the lateinit access throws.
        alertManager.listener = this
    }

    override fun onStart() {
        super.onStart()

        // Starting logs the screen event and stopping tracks it with no arguments, and both happen
        // only for the four lobby fragments named above.
        getLobbyScreen(this)?.let { analytics.logEvent(it, null) }
    }

    override fun onStop() {
        super.onStop()
        getLobbyScreen(this)?.let { analytics.trackEvent(it, arrayOf<Any>()) }
    }

}
