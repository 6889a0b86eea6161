/*
 * Signs a user in against the backend rule and opens OpeningActivity. It then waits for flow
 * initialization to reach DONE, grants the camera permission and taps Start test in the welcome
 * fragment. It expects no activity to be started and the root alert's title on the newest
 * AlertDialogFragment.
 */
package io.healthy.dip

import android.Manifest
import android.view.View
import android.widget.TextView
import backend.BackendRule
import io.healthy.dip.authentication.signIn
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.welcome.WelcomeLobbyFragment
import io.healthy.urine.model.PreScanFlowState.InitializationFlowState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.AlertDialogFragment
import unnamed.AppContainer

/**
 * Runs alone with an `su` on the PATH (surefire execution rooted-device): Start test shows the
 * root alert and goes no further.
 */
@RunWith(RobolectricTestRunner::class)
class RootedDeviceTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun rootedDeviceCannotStartTheTest() {
        AppContainer.component.openingRepository.onboardingCompleted = true
        runBlocking { AppContainer.component.userRepository.signIn(backend.backend, "+447700900123") }
        val opening = Robolectric.buildActivity(OpeningActivity::class.java).setup().get()
        // Polls at most 300 times, each pass idling the main looper for 50 ms and sleeping 30 ms
        // of real time, about 24 s in all. return@repeat only ends the current pass, so after DONE
        // each remaining pass returns at once. If DONE never comes, the test carries on after the
        // last pass.
        repeat(300) {
            if (AppContainer.component.modelProvider.get().state.preScanFlowState.initializationFlowState == InitializationFlowState.DONE) return@repeat
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The first LobbyContainerFragment must hold exactly one child fragment, or single throws;
        // the cast fails if that child is not a WelcomeLobbyFragment.
        val welcome = opening.supportFragmentManager.fragments.first { it is io.healthy.dip.lobby_container.LobbyContainerFragment }.childFragmentManager.fragments.single() as WelcomeLobbyFragment
        welcome.requireView().findViewById<View>(R.id.button_start_test).performClick()
        ShadowLooper.idleMainLooper()
        // nextStartedActivity is null only when the tap started no activity.
        assertNull(shadowOf(opening).nextStartedActivity)
        // last picks the dialog fragment added most recently, so an earlier dialog still open does
        // not pass the check.
        val alert = opening.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().last()
        assertEquals(opening.getString(R.string.alert_root_title), alert.requireView().findViewById<TextView>(R.id.title).text)
    }
}
