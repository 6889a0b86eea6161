/*
 * Drives the troubleshooting screen under Robolectric against the in-process backend from
 * BackendRule. setUp signs in, creates an order through initialize and makes it the current order
 * in TESTING status, so each test starts with an order the timeout flow can act on. start launches
 * the screen the way the app does: launch starts it from a host activity, and the captured intent
 * is then replayed. awaitUntil pumps the main looper while background work catches up.
 */
package io.healthy.dip.troubleshooting

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import backend.BackendRule
import io.healthy.dip.authentication.signIn
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.support.SupportActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.CurrentOrder
import unnamed.CurrentOrder.ExamStatus
import unnamed.InitializeRequest
import unnamed.TextItem
import io.healthy.urine.core.NetworkService.ServiceResponse

@RunWith(RobolectricTestRunner::class)
class TroubleshootingTest {
    @get:Rule
    val backendRule = BackendRule()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var component: AppComponent
    private lateinit var orderId: String

    /**
     * runBlocking makes setUp wait for sign-in and initialize. The global context and
     * AppContainer.component are set before anything reads them.
     */
    @Before
    fun setUp() = runBlocking {
        AppContextHolder.globalContext = app
        component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
        component.userRepository.signIn(backendRule.backend, "+447700900123")
        // The cast and the !! fail setup at once unless initialize returns a success that carries
        // an order id.
        orderId = (component.serverProvider.get().initialize(InitializeRequest(mapOf("appLanguage" to "en"), "pharmacy", null, "TESTING", null, null))
            as ServiceResponse.SuccessResponse).data.orderId!!
        component.orderManagerProvider.get().currentOrder = CurrentOrder(orderId, status = ExamStatus.TESTING)
    }

    /**
     * Polls up to 300 times. Each round runs 100 ms of main-looper time and then sleeps 30 ms of
     * real time, so a condition gets at least 9 seconds of real sleeping before the test fails.
     */
    private fun awaitUntil(check: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (check()) return
            Thread.sleep(30)
        }
        error("condition not reached")
    }

    private fun open(): TroubleshootingActivity = start().get()

    /**
     * The intent comes from the host's shadow rather than being built by hand, so the extras that
     * launch puts on it for the TIMEOUT flow are tested too.
     */
    private fun start(): ActivityController<TroubleshootingActivity> {
        val instructions = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        TroubleshootingActivity.launch(instructions, TroubleshootingFlow.TIMEOUT)
        return Robolectric.buildActivity(TroubleshootingActivity::class.java, shadowOf(instructions).nextStartedActivity).setup()
    }

    @Test
    fun timeoutChatMarksTheOrderAndOffersSupportOrANewStart() {
        val screen = open()
        awaitUntil { backendRule.backend.orders.getValue(orderId).status == "CLIENT_TIMEOUT" }
        assertEquals(ExamStatus.CLIENT_TIMEOUT, component.orderManagerProvider.get().currentOrder?.status)
        // The options are asserted only once the chat asks for input.
        awaitUntil { screen.chatSession.input != null }
        assertEquals(true, (screen.chatSession.items.first() as TextItem).text.contains("timed out"))
        assertEquals(listOf("Start again", "Contact support"), screen.chatSession.input!!.options)

        // Option 1 opens SupportActivity flagged as mid-flow and keeps the chat running. The
        // options then come back, and option 0 starts over at OpeningActivity and finishes the
        // screen.
        screen.chatSession.choose(1)
        val support = shadowOf(screen).nextStartedActivity
        assertEquals(SupportActivity::class.java.name, support.component?.className)
        assertEquals(true, support.getBooleanExtra("ExtraMidFlow", false))

        awaitUntil { screen.chatSession.input != null }
        screen.chatSession.choose(0)
        assertEquals(OpeningActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aRecreatedScreenShowsOneChat() {
        // recreate destroys and rebuilds the activity; restored fragments plus a fresh setup must
        // still leave exactly one ChatFragment.
        val screen = start().recreate().get()
        assertEquals(1, screen.supportFragmentManager.fragments.count { it is ChatFragment })
    }

    @Test
    fun backAsksBeforeLeavingTheFlow() {
        val screen = open()
        screen.onBackPressed()
        // Idling lets the dialog's fragment transaction commit; single fails if there are zero or
        // several CancellationDialogs.
        ShadowLooper.idleMainLooper()
        val dialog = screen.supportFragmentManager.fragments.filterIsInstance<CancellationDialog>().single()
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(OpeningActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }
}
