/*
 * Empty base types and callbacks for navigation: the fragment classes add no behaviour, so other
 * code can tell a screen's back or close control by its class, and the two interfaces are what
 * that code calls.
 */
package unnamed

import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A screen whose header has a back button (ClickRouter tag 3). */
open class HeaderBackFragment : Fragment()

/** A screen whose toolbar has a back button (ClickRouter tag 7). */
open class ToolbarBackFragment : Fragment()

/** A bottom sheet with a close button (ClickRouter tag 11). */
open class ClosableBottomSheet : BottomSheetDialogFragment()

/** Where a toolbar tap goes: the toolbar's context, when it listens (ClickRouter tag 16). */
class ToolbarHost {
    interface Listener {
        fun onToolbarClicked()
    }
}

/** A parent screen that can take its child one step back. */
interface ParentNavigator {
    fun goBack()
}
