/*
 * Builds the history screen in onViewCreated from two objects taken from AppContainer.component.
 * The history's current item decides what is shown, and the view factory supplies both the header
 * view and the list setup. The empty message and the list setup exclude each other, chosen by one
 * visibility flag.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.healthy.dip.R

/**
 * The result history: the latest results while they are shown (ResultHistory.currentItem), or a
 * line that there are none, then the view factory's own view in the room left.
 */
class ResultHistoryFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_result_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val resultHistory = AppContainer.component.resultHistoryProvider.get()
        val factory = AppContainer.component.resultHistoryViewFactory(requireContext())
        // The layout is inflated fresh for each view, so adding the header here does not stack
        // copies.
        view.findViewById<FrameLayout>(R.id.resultHistoryHeader).addView(factory.createView(requireActivity()))
        val list = view.findViewById<RecyclerView>(R.id.resultHistoryList)
        val shown = resultHistory.currentItem().isVisible
        view.findViewById<View>(R.id.resultHistoryEmpty).visibility = if (shown) View.GONE else View.VISIBLE
        if (shown) {
            list.layoutManager = LinearLayoutManager(view.context)
            // initUrineResultsRecycler is an extension on the factory, and with(factory) brings it
            // into scope for the list.
            with(factory) { list.initUrineResultsRecycler() }
        }
    }
}
