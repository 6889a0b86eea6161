/*
 * Inflates a fixed confirmation layout and wires its close button to the hosting activity.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.healthy.dip.R

/**
 * Shown over the eligibility questionnaire when an answer rules the test out; its button closes
 * the screen.
 */
class ConfirmationFragment : Fragment() {
    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_confirmation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With as?, a host that isn't SessionCallbacks makes the tap do nothing.
        view.findViewById<View>(R.id.confirmationClose).setOnClickListener { (activity as? SessionCallbacks)?.close() }
    }
}
