/*
 * Checks that `OrderStore` writes the current order and its chat dependencies to the "orders" JSON
 * file and reads them back, and that status changes follow fixed rules. Each store is built fresh
 * over one shared `JsonFileStore` and one shared `SessionInfo`, so a second store sees what the
 * first wrote. Writes finish later than the call that causes them. `awaitOrdersFile` therefore
 * runs posted main-looper work and polls the file until a condition holds. The global context is
 * set before the serializer is built.
 */
package unnamed

import io.healthy.urine.model.Model
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import unnamed.CurrentOrder.ExamStatus

@RunWith(RobolectricTestRunner::class)
class OrderStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences = SessionInfo(context)
    private lateinit var serializer: JsonFileStore

    @Before
    fun setUp() {
        AppContextHolder.globalContext = context
        serializer = JsonFileStore(context, preferences)
    }

    private fun newStore() = OrderStore(Model(PersistenceService(context)), Analytics(), serializer, preferences, ChatDependenciesFactory())

    /**
     * Polls for up to 5 seconds, running pending main-looper tasks each round, and returns as soon
     * as the file parses as a JSON object that passes `check`; it fails the test if that never
     * happens.
     */
    private fun awaitOrdersFile(check: (JSONObject) -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            (serializer.readJson(fileName = "orders") as? JSONObject)?.let { if (check(it)) return }
            Thread.sleep(20)
        }
        error("orders.json not written")
    }

    @Test
    fun persistsAndRestoresTheOrder() {
        // The app's own order store writes its empty file at start; that write lands first.
        awaitOrdersFile { true }
        val store = newStore()
        store.currentOrder = CurrentOrder("order-1", status = ExamStatus.TESTING)
        store.chatDependencies = mapOf(ChatDependenciesFactory.ChatDependencyKey.ANALYSIS to ChatDependenciesFactory.ChatDependencyValue.Eligibility(true))
        // The status update is what triggers the write awaited next.
        store.updateStatus(ExamStatus.DEVICE_ISSUE)
        awaitOrdersFile { it.has("currentOrderData") }

        // A new store has no state of its own beyond the file and preferences, so it proves the
        // round trip.
        val restored = newStore()
        assertEquals("order-1", restored.currentOrder?.orderId)
        assertEquals(ExamStatus.DEVICE_ISSUE, restored.currentOrder?.status)
        assertEquals(store.chatDependencies, restored.chatDependencies)
        // Restoring also brings back a success timestamp, not just the order fields.
        assertNotNull(restored.successTimestamp)
    }

    @Test
    fun statusTransitionsFollowTheirRules() {
        val store = newStore()
        store.currentOrder = CurrentOrder("order-2", status = ExamStatus.TESTING)
        store.updateStatus(ExamStatus.CLIENT_TIMEOUT)
        // Runs posted work so that the preference write caused by the timeout has happened before
        // it is read.
        ShadowLooper.idleMainLooper()
        // A client timeout stores false for the chat dependency flag; the default of `true` shows
        // that a value was written.
        assertFalse(preferences.getBoolean(CHAT_DEPENDENCY_PREF, true))
        assertFalse(store.isLastSuccessful())
        // A boundary condition does not overwrite a timeout.
        store.updateStatus(ExamStatus.BOUNDARY_CONDITION)
        assertEquals(ExamStatus.CLIENT_TIMEOUT, store.currentOrder?.status)
        store.updateStatus(ExamStatus.PENDING_PCP_REVIEW)
        // Reaching pending PCP review records "PENDING" as the PCP confirmation status and counts
        // as a successful exam.
        assertEquals("PENDING", preferences.getString("pcpConfirmationStatus"))
        assertTrue(store.isLastSuccessful())
        // Going back to `PENDING` from a later status is refused with `IllegalStateException`.
        assertThrows(IllegalStateException::class.java) { store.updateStatus(ExamStatus.PENDING) }
    }
}
