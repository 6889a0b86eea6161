/*
 * Checks Model's persistence and threading rules under Robolectric. A model fed a mix of actions
 * through dispatchAndSave must be read back by a fresh model through load with the same client,
 * auth, exam, scan-flow and results state. On that load the scan session is dropped and the
 * initialization flow restarts at INITIAL. A dispatch off the main thread must fail with
 * IllegalThreadStateException, and stored text that is not JSON must leave the state as it was.
 */
package io.healthy.urine.model

import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.others.AlgorithmOutput
import io.healthy.urine.others.AlgorithmResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppContextHolder
import unnamed.PersistenceService

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The global context is set before each test builds its PersistenceService.
        AppContextHolder.globalContext = context
    }

    @Test
    fun stateGoesThroughDispatchSaveAndLoad() {
        val model = Model(PersistenceService(context))
        model.dispatchAndSave(
            Actions.UserAuthenticated("token", "patient"),
            Actions.UpdatePhoneNumber("+15550100"),
            Actions.StartScanSession("local", "order", 1),
            Actions.AddLocalAlgoResults(AlgorithmResult(output = AlgorithmOutput(true, null, null, 3, true)), true, toneMappingMode = null),
            Actions.UpdateInitializationFlowState(PreScanFlowState.InitializationFlowState.DONE),
            Actions.ToggleChatSound(),
        )

        // A second Model over a new PersistenceService has only what was stored to go on, so
        // matching state shows that the save round-trips.
        val loaded = Model(PersistenceService(context)).apply { load() }.state

        assertEquals("token", loaded.clientState.sessionToken)
        assertEquals(model.state.clientState, loaded.clientState)
        assertEquals(model.state.authState, loaded.authState)
        assertEquals(model.state.examState.successfulExams, loaded.examState.successfulExams)
        assertEquals(model.state.scanFlowState, loaded.scanFlowState)
        assertEquals(model.state.resultsState, loaded.resultsState)
        // The scan session is not stored and the initialization starts over after a load.
        assertNull(loaded.examState.scanSession)
        assertEquals(PreScanFlowState.InitializationFlowState.INITIAL, loaded.preScanFlowState.initializationFlowState)
    }

    @Test
    fun dispatchOffTheMainThreadIsRefused() {
        val model = Model(PersistenceService(context))
        var error: Throwable? = null
        // runCatching keeps the exception inside the thread and join hands it back; an uncaught
        // throw there would never reach the test.
        Thread { error = runCatching { model.dispatch(Actions.MarkConsented()) }.exceptionOrNull() }.apply { start(); join() }
        assertEquals(IllegalThreadStateException::class.java, error?.javaClass)
    }

    @Test
    fun unreadableStoredStateLeavesTheStateUnchanged() {
        val service = PersistenceService(context)
        // Writes an unterminated JSON object under the "store" key, so load finds text it cannot
        // parse.
        service.storage.put("store", "{not json")
        val model = Model(service)
        val before = model.state
        model.load()
        assertEquals(before, model.state)
    }
}
