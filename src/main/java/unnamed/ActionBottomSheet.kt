/*
 * Shows a Material bottom sheet whose content layout comes from the fragment arguments, wires
 * caller-supplied click handlers by view id, and times an optional analytics event while the sheet
 * is started. Callers go through show(), which sets the expanded flag, puts the layout id and
 * event into the arguments and shows the fragment. Because the view is built later, callers can
 * still fill clickListeners and viewInitializer on the returned instance before onViewCreated
 * reads them. onCreateDialog also loads analytics, which onStart and onStop use to start and end
 * the event, and onDismiss runs dismissCallback.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.healthy.dip.R

class ActionBottomSheet : BottomSheetDialogFragment() {

  /**
   * Keys are view ids inside the inflated layout; each handler is attached once in onViewCreated,
   * so entries added after that have no effect, and ids missing from the layout are skipped.
   */
  val clickListeners: MutableMap<Int, (View) -> Unit> = HashMap()
  var viewInitializer: (View) -> Unit = {}
  /**
   * Kept from onCreateDialog; nothing else in this class reads it.
   */
  private var bottomSheetDialog: BottomSheetDialog? = null
  private var timeEvent: AnalyticsEvent? = null
  /**
   * Lives only in this field and not in the arguments; it is applied each time the dialog is
   * shown.
   */
  private var expanded = false
  var dismissCallback: ValueProvider<Unit>? = null
  lateinit var analytics: Analytics

  init {
    setStyle(STYLE_NORMAL, R.style.Base_Theme_Tabbi_BottomSheetDialog)
  }

  /**
   * The layout id comes from the arguments written by show(); with no arguments the id passed is
   * 0.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(arguments?.getInt(LAYOUT_ID) ?: 0, container, false)

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // analytics is lateinit and set here; the dialog is created before onStart, so the start and
    // stop hooks find it assigned.
    analytics = AppContainer.appComponent.analyticsProvider.get()
    return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).also { dialog ->
      dialog.setOnShowListener {
        // Set in the show listener because the sheet behavior drives the state only once the
        // dialog is on screen.
        dialog.behavior.state = if (expanded) STATE_EXPANDED else STATE_COLLAPSED
      }
      bottomSheetDialog = dialog
    }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // Runs after the base dismissal, each time the dialog is dismissed.
    dismissCallback?.provide()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    timeEvent = arguments?.getSerializable(ANALYTICS_TIME_EVENT) as AnalyticsEvent?
    viewInitializer.invoke(view)
    // Runs after viewInitializer, so handlers are attached to the view as the initializer left it.
    clickListeners.forEach { entry ->
      view.findViewById<View>(entry.key)?.setOnClickListener { entry.value.invoke(it) }
    }
  }

  override fun onStart() {
    // Paired with endTimeEvent in onStop, so each started-to-stopped span is timed; with no event
    // both hooks do nothing.
    timeEvent?.let { analytics.startTimeEvent(it, null) }
    super.onStart()
  }

  override fun onStop() {
    timeEvent?.let { analytics.endTimeEvent(it) }
    super.onStop()
  }

  companion object {
    const val LAYOUT_ID = "LAYOUT_ID"
    const val ANALYTICS_TIME_EVENT = "ANALYTICS_TIME_EVENT"

    // Use this method to get an instance of an ActionBottomSheet so that it is shown through the
    // fragment manager of the given activity
    fun show(activity: FragmentActivity, layoutId: Int, timeEvent: AnalyticsEvent? = null, expanded: Boolean = false): ActionBottomSheet {
      val actionBottomSheet = ActionBottomSheet()
      actionBottomSheet.expanded = expanded
      val arguments = Bundle()
      arguments.putInt(LAYOUT_ID, layoutId)
      timeEvent?.let { arguments.putSerializable(ANALYTICS_TIME_EVENT, it) }
      actionBottomSheet.arguments = arguments
      actionBottomSheet.show(activity.supportFragmentManager, null)
      return actionBottomSheet
    }
  }
}
