/*
 * Holds the app state in a Store built from appReducer and two middlewares, and moves it to and
 * from storage as JSON. load first reads a PersistedState under the key "store" and, only when
 * that key is absent, falls back to a store.bin file in the app's files directory; a decoded state
 * is then dispatched as PersistedStateLoaded. save writes the current state back under the same
 * key, and dispatchAndSave pairs a batch of dispatches with one save.
 */
package io.healthy.urine.model

import io.healthy.urine.model.reducers.Actions
import io.healthy.urine.model.reducers.appReducer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import unnamed.Action
import unnamed.AppContextHolder
import unnamed.AppLog
import unnamed.ErrorReporter
import unnamed.FileIo
import unnamed.PersistenceService
import unnamed.ReportedError

class Model(
    private val persistenceService: PersistenceService
) : Store<State>(
    appReducer,
    null,
    arrayOf(
        mainThreadMiddleware,
        loggingMiddleware
    )
) {

    /**
     * Every action is dispatched before a single save, so the stored snapshot is the state after
     * the last action; if a dispatch throws, nothing is saved.
     */
    fun dispatchAndSave(vararg actions: Action) {
        actions.forEach { dispatch(it) }
        save()
    }

    fun load() {
        val start = System.nanoTime()
        val stored = persistenceService.storage["store"]
        var persistedState: PersistedState? = null
        if (stored == null) {
            AppLog.info("Performing persisted state loading fallback")
            // Fallback for loading the persisted state. In case there's any problem with the storage, we anyway don't
            // want to crash, but just go back to a blank state.
            val fallbackStart = System.nanoTime()
            try {
                val f = File(AppContextHolder.globalContext.filesDir, "store.bin")
                if (f.exists()) {
                    val fileContents = FileIo.open(AppContextHolder.globalContext, f)
                    val bytes = FileIo.readBytes(fileContents) ?: error("No bytes read from store file")
                    val loaded = json.decodeFromString<PersistedState>(String(bytes))
                    AppLog.info(
                        "State from build ${loaded.build} loaded in " +
                            "${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - fallbackStart)}ms"
                    )
                    // The file is deleted only after a successful decode, so a file that fails to
                    // parse stays on disk and is tried again on the next load; its state reaches
                    // "store" only when save is next called.
                    f.delete()
                    persistedState = loaded
                } else AppLog.info("No persisted state found from previous session")
            } catch (e: Exception) {
                // Fallback failures are reported with silent = true, unlike a bad "store" value
                // below.
                ErrorReporter.report(ReportedError(e.message.toString(), silent = true))
            }
        } else {
            try {
                AppLog.info("Json State from file: $stored")
                val loaded = json.decodeFromString<PersistedState>(stored)
                val elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                AppLog.info("State from build ${loaded.build} loaded in ${elapsedMillis}ms", data = loaded)
                persistedState = loaded
            } catch (e: Exception) {
                ErrorReporter.report(ReportedError(e.message.toString()))
            }
        }

        // When neither source yields a state, nothing is dispatched and the current state is kept.
        persistedState?.let { dispatch(Actions.PersistedStateLoaded(it)) }
    }

    fun save() {
        with(persistenceService) {
            storage.put(
                "store",
                json.encodeToString(PersistedState.fromState(state))
            )
        }
    }
}
