/*
 * Checks how the app starts, under Robolectric, against the backend that the rule provides. launch
 * builds the splash screen, idles the main looper until the splash starts the opening screen, and
 * then builds the opening screen from that intent. The helpers all work through the app-wide
 * AppContainer.component, so the onboarding flag and the sign-in must be set before launch for the
 * opening screen to choose the lobby. awaitUntil alternates looper idling with real sleeps,
 * because network replies finish on other threads and post their work back to the main looper.
 */
package io.healthy.dip

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.BackendRule
import io.healthy.dip.about.AboutActivity
import io.healthy.dip.authentication.signIn
import io.healthy.dip.instruction.InstructionsActivity
import io.healthy.dip.lobby_container.LobbyContainerFragment
import io.healthy.dip.onboarding.OnboardingFragment
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.opening.SplashActivity
import io.healthy.dip.welcome.WelcomeLobbyFragment
import io.healthy.urine.model.PreScanFlowState.InitializationFlowState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.AlertData
import unnamed.AlertDialogFragment
import unnamed.AppContainer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The annotation goes on the getter because JUnit finds rules only on public fields or
     * methods, and a Kotlin property's backing field is private; the tests read backend.backend
     * for its request log and its settings.
     */
    @get:Rule
    val backend = BackendRule()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read asks AppContainer.component's provider at that moment instead of
     * keeping a value taken when the test object was built.
     */
    private val model get() = AppContainer.component.modelProvider.get()

    /** Lets app time pass until the check holds; network calls run on other threads. */
    private fun awaitUntil(check: () -> Boolean) {
        // Gives up after 300 rounds of 50 ms of looper time and 30 ms of real sleep, which is 15 s
        // of app time and about 9 s of wall time.
        repeat(300) {
            // Idling before each check means that work posted by a finished network call has run
            // before the condition is read.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (check()) return
            // Idling the looper only moves the scheduler's clock, so this real sleep is what gives
            // the other threads time to progress.
            Thread.sleep(30)
        }
        // error throws IllegalStateException, which fails the calling test.
        error("condition not reached")
    }

    /** Starts the app from its launcher; the splash hands over to the opening. */
    private fun launch(): FragmentActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 1200 ms of looper time is enough for the splash to start the opening screen and finish,
        // as the two asserts below require.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        // Building the opening screen from the splash's own intent means any extras the splash set
        // also reach the opening screen.
        return Robolectric.buildActivity(OpeningActivity::class.java, next).setup().get()
    }

    /** A known patient signs in as the sign-in screens would. */
    private fun signIn() = runBlocking { AppContainer.component.userRepository.signIn(backend.backend, "+447700900123") }

    /** Starts the app as a signed-in user who has been through the onboarding. */
    private fun openLobby(): FragmentActivity {
        // Set before launch so that the opening screen goes to the lobby rather than the
        // onboarding pages.
        AppContainer.component.openingRepository.onboardingCompleted = true
        signIn()
        val opening = launch()
        // Waits for the model's initialization flow to reach DONE, so the order and the flow data
        // exist before the tests read them.
        awaitUntil { model.state.preScanFlowState.initializationFlowState == InitializationFlowState.DONE }
        return opening
    }

    /**
     * single() throws unless the lobby container holds exactly one child fragment, and the cast
     * requires that child to be the welcome lobby.
     */
    private fun welcome(activity: FragmentActivity) = activity.supportFragmentManager.fragments
        .first { it is LobbyContainerFragment }.childFragmentManager.fragments.single() as WelcomeLobbyFragment

    @Test
    fun aFreshStartShowsTheOnboardingPagesOnce() {
        // The onboarding flag is not set here, so the opening screen is expected to hold only the
        // onboarding fragment.
        signIn()
        val opening = launch()
        val onboarding = opening.supportFragmentManager.fragments.single() as OnboardingFragment
        val pager = onboarding.viewPager!!
        val next = onboarding.requireView().findViewById<View>(R.id.button_next)
        assertEquals(app.getString(R.string.onboarding_page_1), (pager.getChildAt(0) as TextView).text.toString())
        // The button turns the pages; on the last one it completes the onboarding.
        for (page in 1 until pager.adapter!!.count) {
            // Each click moves the pager one page: with three pages, the clicks land on pages 1
            // and 2.
            next.performClick()
            assertEquals(page, pager.currentItem)
        }
        next.performClick()
        // The click on the last page replaces the fragment, and idling lets that transaction run
        // before the check.
        ShadowLooper.idleMainLooper()
        assertTrue(opening.supportFragmentManager.fragments.single() is LobbyContainerFragment)

        // A second opening screen, built without an intent, goes straight to the lobby, so the
        // completion outlived the first activity.
        val again = Robolectric.buildActivity(OpeningActivity::class.java).setup().get()
        assertTrue(again.supportFragmentManager.fragments.single() is LobbyContainerFragment)
    }

    @Test
    fun startRunsTheInitializationAndShowsTheWelcomeLobby() {
        val opening = openLobby()
        // The initialization has created an order, and the order manager holds it as the current
        // order.
        val order = AppContainer.component.orderManagerProvider.get().currentOrder
        assertNotNull(order?.orderId)
        // Log entries start with the method and the path, so a prefix match accepts any query
        // string.
        assertTrue(backend.backend.log.any { it.startsWith("GET /flow-configuration") })
        assertTrue(backend.backend.log.any { it.startsWith("GET /pcp-questionnaire") })
        val start = welcome(opening).requireView().findViewById<View>(R.id.button_start_test)
        // isShown is true only once the button and all its ancestors are visible and attached,
        // which may come after the initialization has ended.
        awaitUntil { start.isShown }
    }

    @Test
    fun startTestOpensTheInstructionsOnceItsGatesPass() {
        val opening = openLobby()
        val start = welcome(opening).requireView().findViewById<View>(R.id.button_start_test)
        // Without the camera permission the gate asks for it and goes no further.
        start.performClick()
        // Robolectric records the permission request as a started activity with this action; no
        // further screen is started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(opening).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        start.performClick()
        // Idling lets the gate's checks and the activity start that they post to the main looper
        // finish before the assert.
        ShadowLooper.idleMainLooper()
        assertEquals(InstructionsActivity::class.java.name, shadowOf(opening).nextStartedActivity.component?.className)
    }

    @Test
    fun startGatesShowTheirAlerts() {
        val opening = openLobby()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val fragment = welcome(opening)
        val start = fragment.requireView().findViewById<View>(R.id.button_start_test)
        // Reads the title of the newest AlertDialogFragment; returns null if no alert is showing.
        fun shownAlert() = opening.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>()
            .lastOrNull()?.requireView()?.findViewById<android.widget.TextView>(R.id.title)?.text?.toString()

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The current network is kept so that it can be restored and the next gate is not stopped
        // by the internet check again.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        start.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.alert_no_internet_title), shownAlert())
        shadowOf(connectivity).setActiveNetworkInfo(network)

        // Marks the current order as having a successful test, which the start button then refuses
        // with the recent-test alert.
        AppContainer.component.orderManagerProvider.get().markSuccess()
        start.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.alert_recent_test_title), shownAlert())
    }

    @Test
    fun anAlertShowsItsMessageWithItsArguments() {
        val opening = openLobby()
        // The message is formatted with messageArgs: with "9" the message reads "Android 9 is not
        // supported for the test.", as asserted below.
        welcome(opening).showAlert(AlertData(R.string.alert_invalid_device_title, R.string.alert_invalid_os_message, messageArgs = arrayOf("9")))
        ShadowLooper.idleMainLooper()
        val alert = opening.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().last()
        assertEquals("Android 9 is not supported for the test.", alert.requireView().findViewById<TextView>(R.id.message).text.toString())
    }

    @Test
    fun serverBlockFlowShowsItsAlertInstead() {
        // The backend's minimum app version is raised, so the initialization records the block
        // flow invalidAppVersion.
        backend.backend.minAppVersion = "99.0.0"
        val opening = openLobby()
        assertEquals("invalidAppVersion", model.state.preScanFlowState.blockFlow)
        // The block alert arrives asynchronously, after the initialization has finished.
        awaitUntil { opening.supportFragmentManager.fragments.any { it is AlertDialogFragment } }
        val start = welcome(opening).requireView().findViewById<View>(R.id.button_start_test)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        start.performClick()
        // Even with the camera permission, a blocked flow starts no activity from the start
        // button.
        assertEquals(null, shadowOf(opening).nextStartedActivity)
    }

    @Test
    fun idleScreensRestartAtTheOpening() {
        // The saved timestamp is 16 × 60 × 1000 = 960,000 ms before now, so the app counts as
        // idle.
        AppContainer.component.serializerProvider.get().saveJson(
            JSONObject().put("value", System.currentTimeMillis() - 16 * 60 * 1000), fileName = "activityTimestamp.json")
        // A plain Activity with no app code of its own is still sent back, so the idle check runs
        // for every activity the app creates.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val restart = shadowOf(screen).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, restart.component?.className)
        // The restart intent carries FLAG_ACTIVITY_NEW_TASK, and the idle screen finishes itself.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun drawerOpensAbout() {
        val opening = openLobby()
        // Clicking the drawer's about item starts AboutActivity directly from the opening screen.
        opening.findViewById<View>(R.id.nav_view_about).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(opening).nextStartedActivity.component?.className)
    }
}
