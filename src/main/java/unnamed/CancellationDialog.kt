/*
 * Describes each app dialog as a fixed set of string resources and shows it through one
 * DialogFragment. A caller picks a DialogConfig subclass, creates a CancellationDialog with it,
 * sets onConfirm and onCancel, and shows it; onCreateDialog then builds an AlertDialog from the
 * config and reports the config's class name to analytics. Dialogs that share texts stay distinct
 * only by that class name.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.healthy.dip.R

/**
 * What a CancellationDialog says: its title, message and buttons. A negative text of 0 gives a
 * dialog with one button.
 */
open class DialogConfig(
    @StringRes val title: Int,
    @StringRes val message: Int,
    @StringRes val positive: Int,
    @StringRes val negative: Int = 0,
)

/**
 * The dialogs of the flows.
 */
class DialogConfigs {
    /**
     * Primary, CancelConfirmation and Params carry identical texts and buttons; the analytics
     * event is the only place they differ, by class name.
     */
    class Primary : DialogConfig(R.string.dialog_cancel_test_title, R.string.dialog_cancel_test_message, R.string.dialog_yes_cancel, R.string.dialog_no_continue)
    /**
     * Secondary, Config and Options likewise share the leave texts.
     */
    class Secondary : DialogConfig(R.string.dialog_leave_title, R.string.dialog_leave_message, R.string.dialog_yes_leave, R.string.dialog_no_continue)
    /**
     * No negative text is passed, so the default 0 leaves a single OK button.
     */
    class Timeout : DialogConfig(R.string.dialog_timeout_title, R.string.dialog_timeout_message, R.string.dialog_ok)
    class Permission : DialogConfig(R.string.dialog_permission_title, R.string.dialog_permission_message, R.string.dialog_allow, R.string.dialog_not_now)
    class Settings : DialogConfig(R.string.dialog_permission_title, R.string.dialog_settings_message, R.string.dialog_open_settings, R.string.dialog_not_now)
    class PcpFinished : DialogConfig(R.string.dialog_pcp_finished_title, R.string.dialog_pcp_finished_message, R.string.dialog_ok)
    class OpenFailure : DialogConfig(R.string.dialog_error_title, R.string.dialog_pcp_open_failure_message, R.string.dialog_ok)
    /**
     * Same message as OpenFailure, but with a second button; RequestFailure and
     * RequestFailureRetry pair up the same way.
     */
    class OpenFailureRetry : DialogConfig(R.string.dialog_error_title, R.string.dialog_pcp_open_failure_message, R.string.dialog_retry, R.string.dialog_cancel)
    class RequestFailure : DialogConfig(R.string.dialog_error_title, R.string.dialog_request_failure_message, R.string.dialog_ok)
    class RequestFailureRetry : DialogConfig(R.string.dialog_error_title, R.string.dialog_request_failure_message, R.string.dialog_retry, R.string.dialog_cancel)
    class InvalidQuestionnaire : DialogConfig(R.string.dialog_error_title, R.string.dialog_invalid_questionnaire_message, R.string.dialog_ok)
    class CancellationConfig : DialogConfig(R.string.dialog_leave_title, R.string.dialog_leave_results_message, R.string.dialog_yes_leave, R.string.dialog_no_continue)
    class NoNetwork : DialogConfig(R.string.dialog_no_network_title, R.string.dialog_no_network_message, R.string.dialog_retry, R.string.dialog_cancel)
    class UploadError : DialogConfig(R.string.dialog_error_title, R.string.dialog_upload_error_message, R.string.dialog_retry, R.string.dialog_cancel)
    class GeneralError : DialogConfig(R.string.dialog_error_title, R.string.dialog_general_error_message, R.string.dialog_retry, R.string.dialog_cancel)
    class CardDetected : DialogConfig(R.string.dialog_card_detected_title, R.string.dialog_card_detected_message, R.string.dialog_ok)
    class CancelConfirmation : DialogConfig(R.string.dialog_cancel_test_title, R.string.dialog_cancel_test_message, R.string.dialog_yes_cancel, R.string.dialog_no_continue)
    class Config : DialogConfig(R.string.dialog_leave_title, R.string.dialog_leave_message, R.string.dialog_yes_leave, R.string.dialog_no_continue)
    class Options : DialogConfig(R.string.dialog_leave_title, R.string.dialog_leave_message, R.string.dialog_yes_leave, R.string.dialog_no_continue)
    class Params : DialogConfig(R.string.dialog_cancel_test_title, R.string.dialog_cancel_test_message, R.string.dialog_yes_cancel, R.string.dialog_no_continue)
}

/**
 * A two-button dialog built from a DialogConfig. The positive button runs onConfirm, the negative
 * one onCancel; either closes the dialog.
 */
class CancellationDialog @JvmOverloads constructor(
    private val activity: FragmentActivity? = null,
    val config: DialogConfig? = null,
    private val analytics: Analytics? = null,
) : DialogFragment() {
    /**
     * Either callback may stay null; the button then only closes the dialog, as AlertDialog
     * buttons do by default.
     */
    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    /**
     * What a fragment offers to show a CancellationDialog and configure it before it shows.
     */
    interface Listener {
        /**
         * The return type is nullable, so callers must handle a host that gives no dialog back.
         */
        fun showDialog(config: DialogConfig, configure: (CancellationDialog) -> Unit): CancellationDialog?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog recreated by the system has lost its config and callbacks.
        val config = config ?: return super.onCreateDialog(savedInstanceState).also { dismiss() }
        // The event carries the config's simple class name, e.g. "Timeout", which is what tells
        // same-text configs apart.
        analytics?.track(AnalyticsEvent.ALERT, arrayOf(config.javaClass.simpleName))
        // The activity passed in wins; an instance made through the no-argument constructor that
        // @JvmOverloads provides, as the framework needs for recreation, falls back to
        // requireActivity, which throws if the fragment is not attached.
        return AlertDialog.Builder(activity ?: requireActivity())
            .setTitle(config.title)
            .setMessage(config.message)
            .setPositiveButton(config.positive) { _, _ -> onConfirm?.invoke() }
            .apply { if (config.negative != 0) setNegativeButton(config.negative) { _, _ -> onCancel?.invoke() } }
            .create()
    }
}
