/*
 * Opens the result history screen on a component wired by hand in setUp, with results either put
 * into the model or absent. texts walks the view tree for the TextView strings, so the test can
 * check the first row and the closing date row. The empty message's visibility shows whether the
 * list is in use.
 */
package io.healthy.dip.history

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.healthy.dip.R
import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.model.ResultsState.ExamResults.Analysis
import io.healthy.urine.model.ResultsState.ExamResults.ResultsType
import io.healthy.urine.model.reducers.Actions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule
import unnamed.ResultHistoryFragment

@RunWith(RobolectricTestRunner::class)
class ResultHistoryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppContextHolder.globalContext = app
        AppContainer.component = AppComponent(AppModule(app), null)
    }

    /**
     * RecyclerView is also a ViewGroup, so both branches read only the children laid out at that
     * moment.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is RecyclerView -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun resultsThatCameAfterTheStartAreListedWithTheirDate() {
        // The app makes its start services first, as BaseDipApplication does.
        AppContainer.component.startupDependencyProvider.get()
        val model = AppContainer.component.modelProvider.get()
        // A scan session is started and then given one glucose result with resultDate 0. The
        // screen lists it as the name Glucose, the value and the category.
        model.dispatch(Actions.StartScanSession("exam", "order", 1))
        model.dispatch(Actions.AddResultsToExam("exam", GetResultsResponse(
            results = mapOf("GLU" to GetResultsResponse.Result("100", Analysis.POSITIVE)),
            resultDate = 0, resultsType = ResultsType.ONLYRESULTS,
        )))

        val activity = Robolectric.buildActivity(ResultHistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.resultHistoryList)
        val shown = texts(list)
        assertEquals(listOf("Glucose", "100", "POSITIVE"), shown.take(3))
        // The last text in the list is the date row that ends the results.
        assertTrue(shown.last().startsWith("Test result from "))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultHistoryEmpty).visibility)
    }

    @Test
    fun withoutResultsTheScreenSaysSo() {
        // Re-created, as on a rotation, it still shows one history.
        val activity = Robolectric.buildActivity(ResultHistoryActivity::class.java).setup().recreate().get()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is ResultHistoryFragment })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.resultHistoryEmpty).visibility)
        // A missing adapter counts as no items.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.resultHistoryList).adapter?.itemCount ?: 0)
    }
}
