/*
 * Tests the pure reducers one at a time, with no Android runtime. Each reducer is first called
 * with null state to get its default, then fed actions in turn, with each result passed back in as
 * the next state. results is a single-patch server response reused by the exam and results
 * reducers. algo builds an algorithm result whose output names the boundary it failed on.
 */
package io.healthy.urine.model

import io.healthy.urine.core.FlowConfigurationResponse
import io.healthy.urine.core.GetResultsResponse
import io.healthy.urine.core.InitResponse
import io.healthy.urine.model.ExamState.ScanSession
import io.healthy.urine.model.ResultsState.ExamResults
import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.model.reducers.authReducer
import io.healthy.urine.model.reducers.clientReducer
import io.healthy.urine.model.reducers.examReducer
import io.healthy.urine.model.reducers.preScanFlowReducer
import io.healthy.urine.model.reducers.resultsReducer
import io.healthy.urine.model.reducers.scanFlowReducer
import io.healthy.urine.others.AlgorithmBoundary
import io.healthy.urine.others.AlgorithmOutput
import io.healthy.urine.others.AlgorithmResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReducersTest {
    /**
     * One leu result, negative and dated 1000, with interpretation at MODERATE and the second flag
     * set true.
     */
    private val results = GetResultsResponse(
        results = mapOf("leu" to GetResultsResponse.Result("neg", ExamResults.Analysis.NEGATIVE)),
        resultDate = 1000L,
        resultsType = ExamResults.ResultsType.ONLYRESULTS,
        interpretationConfig = ExamResults.InterpretationConfig(ExamResults.InterpretationConfig.ResultsLevel.MODERATE, true),
    )

    /**
     * A failing result carries the boundary's name in its output, and 3 is passed as the
     * valid-frame count.
     */
    private fun algo(success: Boolean, boundary: AlgorithmBoundary? = null) =
        AlgorithmResult(boundary, AlgorithmOutput(success, boundary?.name, null, 3, false))

    @Test
    fun examReducerRunsAnExamThroughItsStates() {
        // The WET_STICK failure sets the BOUNDARY_STICK error and files exam a under sterileExams
        // rather than successfulExams.
        var state = examReducer(null, Actions.StartScanSession("a", "order", 1))
        state = examReducer(state, Actions.AddLocalAlgoResults(algo(false, AlgorithmBoundary.WET_STICK), false, toneMappingMode = null))
        assertEquals(ScanSession.Error.BOUNDARY_STICK, state.scanSession?.error)
        assertEquals(listOf("a"), state.sterileExams.map { it.localId })

        state = examReducer(state, Actions.StartScanSession("b", "order", 2))
        // The successful exam gets A8_1 and ACON_10 as board and stick type, even though no action
        // supplied them.
        state = examReducer(state, Actions.AddLocalAlgoResults(algo(true), true, toneMappingMode = null))
        val exam = state.successfulExams.single()
        assertEquals("A8_1" to "ACON_10", exam.colorBoard to exam.stickType)
        // The new session stays linked to the failed exam of the earlier one.
        assertEquals("a", state.scanSession?.linkedExam?.localId)

        // The states follow the upload order: created with its server id, algorithm uploaded,
        // board validated, then results. The results also fill the scan session, mapping the leu
        // key to the LEU patch.
        state = examReducer(state, Actions.MarkExamAsCreated("b", "server-b"))
        assertEquals(Exam.State.CREATED to "server-b", state.successfulExams[0].state to state.successfulExams[0].examId)
        state = examReducer(state, Actions.MarkExamAsAlgoUploaded("b"))
        state = examReducer(state, Actions.MarkColorBoardAsValidated("b"))
        state = examReducer(state, Actions.AddResultsToExam("b", results))
        assertEquals(Exam.State.HAS_RESULTS, state.successfulExams[0].state)
        assertEquals(ExamResults.Patch.LEU, state.scanSession?.examResults?.results?.single()?.patch)
        // RemoveExam drops the exam by its local id and leaves the list empty.
        state = examReducer(state, Actions.RemoveExam("b"))
        assertTrue(state.successfulExams.isEmpty())
    }

    @Test
    fun resultsReducerStoresResultsAndConfiguration() {
        // scaleNumerical and symptomsExpirationHours are copied straight from the init response.
        var state = resultsReducer(null, Actions.UpdateInitConfiguration(InitResponse(scaleNumerical = true, symptomsExpirationHours = 12)))
        assertTrue(state.isScaleNumerical)
        assertEquals(12, state.symptomsExpirationHours)
        // resultsReducer keeps no exams, so b needs no earlier state; the response's date and
        // analysis are stored as given.
        state = resultsReducer(state, Actions.AddResultsToExam("b", results))
        assertEquals(1000L, state.examResults?.resultDate)
        assertEquals(ExamResults.Analysis.NEGATIVE, state.examResults?.results?.single()?.analysis)
        assertTrue(state.hasDoctorNotes)
    }

    @Test
    fun scanFlowReducerTogglesSoundAndTakesConfiguration() {
        // Sound starts on, so the first toggle from the default turns it off; overrideSoundState
        // sets it outright instead of flipping it.
        var state = scanFlowReducer(null, Actions.ToggleChatSound())
        assertFalse(state.isSoundOn)
        state = scanFlowReducer(state, Actions.ToggleChatSound(overrideSoundState = true))
        assertTrue(state.isSoundOn)
        // pcpConfig.enabled becomes withPcpFlow, and onlineDoctorActive becomes
        // isOnlineDoctorActive.
        state = scanFlowReducer(state, Actions.UpdateInitConfiguration(
            InitResponse(pcpConfig = InitResponse.PcpConfig(enabled = true), onlineDoctorActive = false)))
        assertTrue(state.withPcpFlow)
        assertFalse(state.isOnlineDoctorActive)
        state = scanFlowReducer(state, Actions.UpdateFlowConfiguration(FlowConfigurationResponse(true, false, true)))
        // Both asserted settings come out true, so neither takes the false second flag of the
        // response.
        assertTrue(state.manualWhiteBalanceEnabled && state.customToneMappingEnabled)
    }

    @Test
    fun preScanFlowReducerTakesTheBlockFlowAndRestartsAfterLoad() {
        var state = preScanFlowReducer(null, Actions.UpdateInitConfiguration(InitResponse(blockFlow = "expiredKit", lowDiskSpaceSize = 10)))
        assertEquals("expiredKit", state.blockFlow)
        assertEquals(10L, state.lowDiskSpaceSize)
        state = preScanFlowReducer(state, Actions.UpdateInitializationFlowState(PreScanFlowState.InitializationFlowState.DONE))
        // Loading persisted state keeps blockFlow but resets initializationFlowState from DONE to
        // INITIAL, so a restored app runs initialization again.
        val loaded = preScanFlowReducer(null, Actions.PersistedStateLoaded(PersistedState(preScanFlowState = state)))
        assertEquals(PreScanFlowState.InitializationFlowState.INITIAL, loaded.initializationFlowState)
        assertEquals("expiredKit", loaded.blockFlow)
    }

    @Test
    fun clientReducerMigratesAndAuthenticates() {
        // The old stored fields go in by position; the token, the success counter of 2 and the
        // survey URL are the ones checked.
        var state = clientReducer(null, Actions.MigratePreferenceData(
            "old-token", "p1", 2, "+1", null, null, "partner", null, null, null, null, null, null,
            "https://survey", null, null, false))
        assertEquals("old-token" to 2, state.sessionToken to state.successCounter)
        assertEquals("https://survey", state.surveyUrl)
        // Advancing from 2 gives 3. The anonymous sign-up then replaces the token and patient id
        // while the counter and consent are kept.
        state = clientReducer(state, Actions.AdvanceSuccessCounter())
        state = clientReducer(state, Actions.MarkConsented())
        state = clientReducer(state, Actions.UserAuthenticatedWithAnonymousSignUp("new-token", "p2"))
        assertEquals(3, state.successCounter)
        assertTrue(state.isConsented)
        assertEquals("new-token" to "p2", state.sessionToken to state.patientId)
    }

    @Test
    fun authReducerKeepsPhoneAndNonceUntilCleaned() {
        var state = authReducer(null, Actions.UpdatePhoneNumber("+1555"))
        state = authReducer(state, Actions.UpdateSessionNonce("nonce"))
        assertEquals(AuthState("+1555", "nonce"), state)
        // The phone number and nonce stay in the state until CleanAuthState, which must clear the
        // phone number.
        assertNull(authReducer(state, Actions.CleanAuthState).phoneNumber)
    }
}
