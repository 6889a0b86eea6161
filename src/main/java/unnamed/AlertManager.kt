/*
 * Turns an AlertData, a bundle of resource ids and flags, into a full-screen dialog whose buttons
 * dismiss it and then run the caller's callbacks. AlertManager tracks which alert is current and
 * tells its listener whether it was confirmed, cancelled or dismissed. A secondary text id of 0
 * means a single button throughout, and a non-null type is what makes showing an alert count for
 * analytics.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.healthy.dip.R

/**
 * An AlertData whose type is null, rather than any of these values, is kept out of analytics.
 */
enum class AlertType { ERROR, BOUNDARY, WARNING, INFO }

/**
 * A full-screen alert: its icon, texts, buttons and how analytics names it. A secondary text of 0
 * gives one button.
 */
open class AlertData(
    @StringRes val titleRes: Int,
    @StringRes val messageRes: Int,
    @StringRes val primaryTextRes: Int = R.string.dialog_ok,
    @StringRes val secondaryTextRes: Int = 0,
    @DrawableRes val iconRes: Int = R.drawable.ic_alert,
    val cancelable: Boolean = true,
    val type: AlertType? = AlertType.INFO,
    val messageArgs: Array<String>? = null,
) {
    /**
     * The simple class name is used, so subclasses such as NoConsent report their class name,
     * while plain instances and the companion constants report AlertData. Only an anonymous
     * subclass has an empty simple name and falls back to the title text.
     */
    val analyticsArg: String get() = javaClass.simpleName.ifEmpty { getString(titleRes) }

    /**
     * Strings are looked up through AppContextHolder.globalContext rather than through a context
     * passed in.
     */
    private fun getString(@StringRes id: Int) = AppContextHolder.globalContext.getString(id)

    override fun toString() = "AlertData(${getString(titleRes)})"

    /**
     * These keep OK as the primary button and contact support as a second button, so they show two
     * buttons.
     */
    class NoConsent : AlertData(R.string.alert_no_consent_title, R.string.alert_no_consent_message, R.string.dialog_ok, R.string.alert_contact_support)
    class UnanalyzedFile : AlertData(R.string.alert_unanalyzed_title, R.string.alert_unanalyzed_message, R.string.dialog_ok, R.string.alert_contact_support)
    /**
     * The third positional argument is the primary text, so here contact support is the only
     * button.
     */
    class DisabledBluetooth : AlertData(R.string.alert_bluetooth_title, R.string.alert_bluetooth_message, R.string.alert_contact_support)
    /**
     * The order is swapped here: contact support is the primary button and OK is the secondary
     * one.
     */
    class NoInternet : AlertData(R.string.alert_no_internet_title, R.string.alert_no_internet_message, R.string.alert_contact_support, R.string.dialog_ok, type = AlertType.ERROR)
    class CameraPermissionDenied : AlertData(R.string.dialog_permission_title, R.string.dialog_permission_message, R.string.alert_continue_without_camera)
    /**
     * Because it is not cancelable, back or an outside tap won't close it; only its button does.
     */
    class LogicFlowAlert : AlertData(R.string.alert_blocked_title, R.string.alert_blocked_message, cancelable = false)

    companion object {
        @JvmField val END_OF_LIFE = AlertData(R.string.alert_end_of_life_title, R.string.alert_end_of_life_message, R.string.alert_contact_support, cancelable = false, type = AlertType.ERROR)
        @JvmField val EXPIRED_KIT = AlertData(R.string.alert_expired_kit_title, R.string.alert_expired_kit_message, R.string.alert_contact_support, cancelable = false, type = AlertType.ERROR)
        @JvmField val SUCCESS_ORDER_PERFORMED_RECENTLY_BLOCK_TEST = AlertData(R.string.alert_recent_test_title, R.string.alert_recent_test_block_message, R.string.dialog_ok)
        @JvmField val FAILED_ORDER_PERFORMED_RECENTLY = AlertData(R.string.alert_recent_test_title, R.string.alert_recent_test_failed_message, R.string.alert_start_new_test, R.string.dialog_cancel)
        @JvmField val SUCCESS_ORDER_PERFORMED_RECENTLY_NEW_TEST = AlertData(R.string.alert_recent_test_title, R.string.alert_recent_test_new_message, R.string.alert_start_new_test, R.string.dialog_cancel)
        @JvmField val SETTINGS_NO_RESPONSE = AlertData(R.string.alert_no_response_title, R.string.alert_no_response_message, R.string.dialog_ok, type = AlertType.ERROR)
        @JvmField val SETTINGS_NO_NETWORK = AlertData(R.string.alert_no_internet_title, R.string.alert_no_internet_message, R.string.dialog_ok, type = AlertType.ERROR)
        @JvmField val INVALID_DEVICE = AlertData(R.string.alert_invalid_device_title, R.string.alert_invalid_device_message, R.string.alert_contact_support, cancelable = false, type = AlertType.ERROR)
        /**
         * The OS release is read once, when the companion is first loaded, and is supplied as the
         * message argument.
         */
        @JvmField val INVALID_OS_VERSION = AlertData(R.string.alert_invalid_device_title, R.string.alert_invalid_os_message, R.string.alert_contact_support, cancelable = false, type = AlertType.ERROR, messageArgs = arrayOf(Build.VERSION.RELEASE))
        @JvmField val INVALID_APP_VERSION = AlertData(R.string.alert_update_title, R.string.alert_update_message, R.string.alert_update_button, cancelable = false, type = AlertType.ERROR)
        @JvmField val LOW_BATTERY = AlertData(R.string.alert_low_battery_title, R.string.alert_low_battery_message, R.string.dialog_ok, type = AlertType.WARNING)
        @JvmField val LOW_SPACE = AlertData(R.string.alert_low_space_title, R.string.alert_low_space_message, R.string.dialog_ok, type = AlertType.WARNING)
        @JvmField val ROOT_DETECTED = AlertData(R.string.alert_root_title, R.string.alert_root_message, R.string.dialog_ok, cancelable = false, type = AlertType.ERROR)
        @JvmField val INITIALIZATION_FAILED = AlertData(R.string.alert_no_response_title, R.string.alert_initialization_failed_message, R.string.dialog_ok, type = AlertType.ERROR)
    }
}

/**
 * One method is called per outcome: confirmed for the primary button, cancelled for the secondary
 * button, and dismissed when the dialog itself is cancelled.
 */
interface AlertClickListener {
    fun onAlertDismissed()
    fun onAlertConfirmed()
    fun onAlertCancelled()
}

/**
 * Holds the alert a screen shows and the views it binds, and tells the listener which button was
 * pressed.
 */
class AlertManager(val context: Context, val analytics: Analytics) {
    interface Listener : AlertClickListener

    var listener: Listener? = null
    var alertData: AlertData? = null
    var dialogFragment: AlertDialogFragment? = null
    lateinit var iconView: ImageView
    lateinit var titleView: TextView
    lateinit var messageView: TextView
    lateinit var primaryButton: TextView
    lateinit var secondaryButton: TextView
    lateinit var buttonGroup: View

    /**
     * Clears the current alert and reports a dismissal, but unlike dismissAlert it leaves
     * dialogFragment set and closes nothing.
     */
    val cancelAction: () -> Unit = {
        alertData = null
        listener?.onAlertDismissed()
    }

    fun onPrimaryButtonClick() {
        // The dialog is closed and the alert cleared before the listener runs, so a listener can
        // show a new alert without it being wiped.
        dismissAlert()
        listener?.onAlertConfirmed()
    }

    fun onSecondaryButtonClick() {
        dismissAlert()
        listener?.onAlertCancelled()
    }

    fun dismissAlert() {
        // isAdded skips a fragment that isn't attached, and dismissAllowingStateLoss lets this run
        // even after the activity has saved its state.
        dialogFragment?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        dialogFragment = null
        alertData = null
    }
}

/**
 * A full-screen alert dialog. It shows the view it is handed (contentView), or builds one from
 * AlertData, whose buttons run onPositiveClick and onNegativeClick.
 */
class AlertDialogFragment @JvmOverloads constructor(
    private val host: FragmentActivity? = null,
    private val data: AlertData? = null,
    private val analytics: Analytics? = null,
) : DialogFragment() {
    /**
     * When set, this view takes precedence over the one built from data in onCreateView.
     */
    var contentView: View? = null
    var cancelAction: (() -> Unit)? = null
    var onPositiveClick: (() -> Unit)? = null
    var onNegativeClick: (() -> Unit)? = null

    /**
     * Built once, on first access, using the host activity as the inflation context; when data is
     * null the result is null and no layout is inflated.
     */
    private val dataView: View? by lazy {
        val data = data ?: return@lazy null
        LayoutInflater.from(host).inflate(R.layout.fullscreen_alert, null, false).apply {
            findViewById<ImageView>(R.id.icon).setImageResource(data.iconRes)
            findViewById<TextView>(R.id.title).setText(data.titleRes)
            findViewById<TextView>(R.id.message).setText(data.messageRes)
            findViewById<TextView>(R.id.primary_button).apply {
                setText(data.primaryTextRes)
                setOnClickListener { dismiss(); onPositiveClick?.invoke() }
            }
            findViewById<TextView>(R.id.secondary_button).apply {
                // A secondary id of 0 leaves this button's layout text untouched, and button_group
                // is hidden below.
                if (data.secondaryTextRes != 0) setText(data.secondaryTextRes)
                setOnClickListener { dismiss(); onNegativeClick?.invoke() }
            }
            findViewById<View>(R.id.button_group).visibility = if (data.secondaryTextRes != 0) View.VISIBLE else View.GONE
            // Inside apply on the View this still sets the fragment's isCancelable, because View
            // has no such property; it takes effect only when dataView is first built.
            isCancelable = data.cancelable
        }
    }

    /**
     * These accessors force dataView, so they throw when the fragment was made without data.
     */
    fun getTitleView(): TextView = dataView!!.findViewById(R.id.title)

    fun getPositiveButton(): TextView = dataView!!.findViewById(R.id.primary_button)

    /**
     * Asking for the negative button makes button_group visible even when the data has no
     * secondary text.
     */
    fun getNegativeButton(): TextView = dataView!!.findViewById<TextView>(R.id.secondary_button).also {
        dataView!!.findViewById<View>(R.id.button_group).visibility = View.VISIBLE
    }

    fun setMessage(message: String) {
        dataView!!.findViewById<TextView>(R.id.message).text = message
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FullScreenAlert)
        // A dialog recreated by the system has lost its content.
        if (contentView == null && dataView == null) dismiss()
        // An alert is tracked only when both data and its type are non-null, with analyticsArg as
        // the sole argument.
        data?.let { data -> data.type?.let { analytics?.track(AnalyticsEvent.ALERT, arrayOf(data.analyticsArg)) } }
    }

    /**
     * The view is detached from any old parent first, because a view kept across recreations may
     * still belong to the previous dialog's hierarchy, and adding it again would throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        (contentView ?: dataView)?.also { (it.parent as? ViewGroup)?.removeView(it) }

    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        // This runs when the system cancels the dialog by a back press or an outside tap, not when
        // a button calls dismiss.
        cancelAction?.invoke()
    }
}

/**
 * Measures how wide a text view must be to show its text, within the screen less the padding.
 */
object TextMeasure {
    /**
     * Returns the text width plus the view's side padding, capped at the screen width minus
     * horizontalPadding and never negative; for example, a 1080 screen, padding of 80 and text of
     * 1200 give 1000.
     */
    fun measure(view: TextView, horizontalPadding: Int): Int {
        val available = view.resources.displayMetrics.widthPixels - horizontalPadding
        val textWidth = view.paint.measureText(view.text.toString()).toInt() + view.paddingLeft + view.paddingRight
        return minOf(textWidth, available).coerceAtLeast(0)
    }
}
