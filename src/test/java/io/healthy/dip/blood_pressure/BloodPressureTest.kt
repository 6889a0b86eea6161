/*
 * Drives the blood-pressure screen under Robolectric against the fake backend of BackendRule. The
 * test signs a test number in, types readings into the three fields, and checks the inline error
 * and the send button's state. It then checks that one valid reading reaches the backend and that
 * the screen closes. The component is built and placed in AppContainer before the activity is
 * created, so the screen finds its services there.
 */
package io.healthy.dip.blood_pressure

import android.widget.TextView
import backend.BackendRule
import io.healthy.dip.R
import io.healthy.dip.authentication.signIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule

@RunWith(RobolectricTestRunner::class)
class BloodPressureTest {
    @get:Rule
    val backendRule = BackendRule()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun refusedValuesShowTheirMessageAndAValidOneIsSent() {
        AppContextHolder.globalContext = app
        val component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
        // The sign-in is a suspend call, so runBlocking runs it to completion before the screen
        // opens.
        runBlocking { component.userRepository.signIn(backendRule.backend, "+447700900123") }
        val screen = Robolectric.buildActivity(BloodPressureActivity::class.java).setup().get()
        val error = screen.findViewById<TextView>(R.id.bloodPressureError)
        val send = screen.findViewById<TextView>(R.id.sendButton)
        fun enter(systole: String, diastole: String, pulse: String) {
            screen.systoleEt.setText(systole)
            screen.diastoleEt.setText(diastole)
            screen.pulseEt.setText(pulse)
        }

        // 250 is above the 200 limit, so the range message shows and sending stays off, even
        // though the other two fields are valid.
        enter("250", "80", "70")
        assertEquals("Please enter a number between 40-200", error.text.toString())
        assertEquals(false, send.isEnabled)
        // 80 over 120 is inside the range, but the systolic value is the lower one, so the
        // ordering rule fails instead.
        enter("80", "120", "70")
        assertEquals("The Sys must be higher than Dia", error.text.toString())
        assertEquals(false, send.isEnabled)

        enter("120", "80", "70")
        assertEquals("", error.text.toString())
        send.performClick()
        // Each of up to 300 rounds runs 100 ms of looper time and then sleeps 30 ms of real time,
        // so the send has time to reach the backend. Once the screen is finishing, the remaining
        // rounds do nothing.
        repeat(300) {
            if (screen.isFinishing) return@repeat
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
        }
        assertEquals(true, screen.isFinishing)
        // The backend keeps each measurement as a pair whose second part maps field names to JSON
        // values. Exactly one must have arrived, holding the entered strings.
        val values = backendRule.backend.measurements.single().second
        assertEquals(listOf("120", "80", "70"), listOf("systole", "diastole", "pulse").map { values[it]!!.jsonPrimitive.content })
    }
}
