package unnamed

import android.view.View
import io.healthy.dip.dob.DobActivity

internal class DobClickListener(private val owner: DobValidationFragment, private val mode: Int) :
    View.OnClickListener {

    // Mode 0 submits the entered date; any other mode hands control back to the activity's view model.
    override fun onClick(view: View) {
        when {
            mode != 0 -> {
                // The cast throws when the fragment is detached or its host isn't a DobActivity,
                // so only use this listener there.
                with(owner) {
                    (activity as DobActivity).getViewModel().proceed()
                }
            }

            else -> {
                DobValidationFragment.submitDob(owner)
            }
        }

    }
}
