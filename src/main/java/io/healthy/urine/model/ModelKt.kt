/*
 * Adds extension helpers on Model and Exam: file locations for exam data, predicates read from the
 * current state, the two middlewares that Model installs, and operations that dispatch actions and
 * persist them through dispatchAndSave. Exam paths nest as filesDir/exams/<localId>, with the
 * trace files inside that directory. Each middleware wraps the next dispatch step: one throws when
 * called off the main looper, and the other logs the action once the rest of the chain has
 * returned.
 */
@file:JvmName("ModelKt")

package io.healthy.urine.model

import android.os.Looper
import io.healthy.urine.core.NextFlowResponse
import io.healthy.urine.model.reducers.Actions
import java.io.File
import unnamed.AppContextHolder
import unnamed.AppLog
import unnamed.Analytics
import unnamed.AnalyticsEvent
import unnamed.ChatDependenciesFactory.ChatDependencyKey
import unnamed.ChatDependenciesFactory.ChatDependencyValue
import unnamed.OrderStore
import unnamed.isElevatedResult

val Model.imagesSuffix get() = if (state.scanFlowState.shouldSendPng) ".png" else ".jpg"

val Exam.Companion.examsDirectory
    get() = File(AppContextHolder.globalContext.filesDir, "exams")

val Exam.Companion.outputFileName
    get() = "AlgoOutput.json"

/**
 * For localId "abc" this gives filesDir/exams/abc.
 */
fun Exam.Companion.directoryForExam(localId: String) = File(examsDirectory, localId)

val Exam.Companion.traceFileName
    get() = "trace.json"

val Exam.Companion.gzippedTraceFileName
    get() = "trace.json.gz"

val Exam.directory
    get() = Exam.directoryForExam(localId)

/**
 * Extension property for getting the full path of the argument image
 */
val ExamImage.file: File
    get() = File(path)

/**
 * Extension property for getting the full path
 */
val Exam.traceFile: File
    get() = File(directory, Exam.traceFileName)

/**
 * Extension property for getting the full path
 */
val Exam.gzippedTraceFile: File
    get() = File(directory, Exam.gzippedTraceFileName)


/**
 * Extension function for checking if the argument scan session is active or not
 */
fun ExamState.ScanSession?.isActive() = this != null && algorithmResult == null && error == null

/**
 * With no scan session the left side is null, which never equals a String, so the result is false.
 */
fun Model.isScanSessionExam(localId: String): Boolean =
    state.examState.scanSession?.localId == localId


internal val mainThreadMiddleware: Middleware = { next ->
    { action ->
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The action is not passed on, so a background dispatch changes no state.
            throw IllegalThreadStateException("Action ${action::class.java.simpleName} dispatched from background thread")
        }
        next(action)
    }
}

internal val loggingMiddleware: Middleware = { next ->
    { action ->
        // Timestamps are taken around the dispatch, the duration itself is not logged
        System.nanoTime()
        next(action)
        System.nanoTime()
        // The log line comes after next returns, so an action whose handling throws is never
        // logged.
        AppLog.info("Dispatching Action", data = action)
    }
}

/**
 * True as soon as any one of the three collections has an entry.
 */
internal val Model.hasSyncableData
    get() = state.examState.successfulExams.isNotEmpty() ||
            state.examState.sterileExams.isNotEmpty() ||
            state.examState.images.isNotEmpty()

fun Model.resultsDemoFlowEnabled() = false

/**
 * The flow needs withPcpFlow; when pcpFlowOnlyForPositiveResults is set it also needs
 * isElevatedResult. A missing session, result or config counts as elevated, so with both flags on
 * and no scan session the result is true.
 */
fun Model.shouldShowPcpFlow() =
    state.scanFlowState.run {
        withPcpFlow && (
            !pcpFlowOnlyForPositiveResults ||
            (state.examState.scanSession?.examResults?.interpretationConfig
                ?.isElevatedResult ?: true)
            )
    }

fun Model.processNextFlowResult(orderManager: OrderStore, response: NextFlowResponse) {
    val chatDependencies = response.chatDependencies

    val dependencies = hashMapOf<ChatDependencyKey, ChatDependencyValue>()

    // Only the non-null parts of the response get keys, and the map replaces the order store's
    // previous dependencies wholesale.
    chatDependencies.apply {
        instructions?.let { dependencies[ChatDependencyKey.INSTRUCTION] = ChatDependencyValue.Instruction(it.value) }
        analysis?.let { dependencies[ChatDependencyKey.ANALYSIS] = ChatDependencyValue.Eligibility(it.value) }
        symptoms?.let { dependencies[ChatDependencyKey.SYMPTOMS] = ChatDependencyValue.Symptoms(it.value) }
    }
    orderManager.chatDependencies = dependencies
    // The order store is persisted before the model saves. surveyUrl and isConsented become null
    // when serverProperties is absent.
    orderManager.persist()
    val serverProperties = response.serverProperties
    dispatchAndSave(
        Actions.OnNextFlowUpdate(
            surveyUrl = serverProperties?.surveyUrl,
            isConsented = serverProperties?.isConsented
        )
    )
}

fun Model.toggleChatSound(analytics: Analytics) {
    dispatchAndSave(Actions.ToggleChatSound())
    // The state is read after dispatchAndSave, so the label reflects the state the action
    // produced.
    analytics.track(
        AnalyticsEvent.SOUND,
        arrayOf<Any>(if (state.scanFlowState.isSoundOn) "On" else "Off")
    )
}

fun Model.resetChatSound() {
    dispatchAndSave(Actions.ToggleChatSound(overrideSoundState = true))
}
