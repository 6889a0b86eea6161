/*
 * Checks how ResultHistory reads the encrypted resultHistory.json file of a JsonFileStore and how
 * it records new results from the model. Each test writes the file in one layout and builds a
 * ResultHistory over the model and the store. It then checks the display mode, the parsed urine
 * items, and whether the current item is still visible. Visibility depends on the age of the
 * entry's own createdAt time.
 */
package io.healthy.dip.history

import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.model.Model
import io.healthy.urine.model.ResultsState.ExamResults.Analysis
import io.healthy.urine.model.ResultsState.ExamResults.ResultsType
import io.healthy.urine.model.reducers.Actions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppContextHolder
import unnamed.JsonFileStore
import unnamed.PersistenceService
import unnamed.SessionInfo
import unnamed.SymptomItem
import unnamed.SymptomType

@RunWith(RobolectricTestRunner::class)
class ResultHistoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var store: JsonFileStore
    private lateinit var model: Model
    /**
     * One hour in milliseconds; the ages below are whole hours back from now.
     */
    private val hour = 3600_000L
    /**
     * A single pH patch result, in the JSON form the store keeps.
     */
    private val patch = SymptomItem(SymptomType.PH, "6.0", SymptomItem.SymptomCategory.NEGATIVE).toJson()

    @Before
    fun setUp() {
        AppContextHolder.globalContext = context
        store = JsonFileStore(context, SessionInfo(context))
        model = Model(PersistenceService(context))
    }

    /**
     * The flat layout: a creation time and an array of patch results.
     */
    private fun flat(createdAt: Long) = JSONObject().put("createdAt", createdAt).put("patchResults", JSONArray().put(patch))

    @Test
    fun flatLayoutIsReadAndHiddenAfterThreeDays() {
        // An array holding one entry 71 hours old is read as results only and is still visible.
        store.saveJson(JSONArray().put(flat(System.currentTimeMillis() - 71 * hour)), fileName = "resultHistory.json", shouldEncrypt = true)
        val recent = ResultHistory(model, store)
        assertEquals(ResultHistory.DisplayMode.ONLY_RESULTS, recent.displayMode)
        assertEquals("6.0", recent.urineResult!!.items.single().value)
        assertTrue(recent.currentItem().isVisible)

        // The same file is overwritten with a single object instead of an array, now 73 hours old.
        // It is still read, but it is past the 72 hours of three days, so it is hidden.
        store.saveJson(flat(System.currentTimeMillis() - 73 * hour), fileName = "resultHistory.json", shouldEncrypt = true)
        val old = ResultHistory(model, store)
        assertEquals(SymptomType.PH, old.urineResult!!.items.single().parameter)
        assertFalse(old.currentItem().isVisible)
    }

    @Test
    fun nestedLayoutWithALegacyDiagnosisIsRead() {
        val now = System.currentTimeMillis()
        // The nested layout wraps the flat result under urineResult, next to the local id, a
        // diagnosis with its own time, a diagnosis flag and the interpretation.
        store.saveJson(
            JSONObject()
                .put("resultsLocalId", "exam-1")
                .put("urineResult", flat(now - 80 * hour))
                .put("diagnosis", JSONObject().put("status", "HAS_DIAGNOSIS").put("createdAt", now - hour))
                .put("withDiagnosis", true)
                .put("resultsInterpretation", JSONObject().put("resultsLevel", "MODERATE").put("withDoctorsNotes", true)),
            fileName = "resultHistory.json", shouldEncrypt = true,
        )
        val history = ResultHistory(model, store)
        assertEquals("exam-1", history.resultsLocalId)
        assertEquals(ResultHistory.Interpretation(ResultHistory.Interpretation.ResultsLevel.MODERATE, true), history.interpretation)
        assertEquals(ResultHistory.DisplayMode.RESULTS_WITH_DIAGNOSIS, history.displayMode)
        // The diagnosis item counts from the diagnosis' own time, not from the urine result's.
        assertTrue(history.currentItem().isVisible)
    }

    @Test
    fun newResultsInTheStoreAreKeptAndReadBack() {
        // Built before the actions are dispatched, so it takes the new results from the model as
        // they come.
        val history = ResultHistory(model, store)
        model.dispatch(Actions.StartScanSession("exam-2", "order", 1))
        model.dispatch(Actions.AddResultsToExam("exam-2", GetResultsResponse(
            results = mapOf("GLU" to GetResultsResponse.Result("100", Analysis.POSITIVE)),
            resultDate = 0, resultsType = ResultsType.RESULTSWITHINTERPRETATION,
        )))
        assertTrue(history.currentItem().isVisible)
        assertEquals(true, history.resultsVisibility.value)

        // A second ResultHistory over a fresh model and the same store reads back what the first
        // one kept: the local id, the interpretation display mode and the glucose item.
        val loaded = ResultHistory(Model(PersistenceService(context)), store)
        assertEquals("exam-2", loaded.resultsLocalId)
        assertEquals(ResultHistory.DisplayMode.RESULTS_WITH_INTERPRETATION, loaded.displayMode)
        val item = loaded.urineResult!!.items.single()
        assertEquals(SymptomType.GLU, item.parameter)
        assertEquals(SymptomItem.SymptomCategory.POSITIVE, item.category)
        assertTrue(loaded.currentItem().isVisible)
    }
}
