/*
 * Checks the app-info provider that the shared container hands out. It covers version and
 * user-agent strings, language and device parameters, raw script loading, battery level, network
 * and camera checks, short-flow eligibility and the start of the instructions screen. JUnit builds
 * a new test instance per test, so app and info are fetched again each time. The model and order
 * manager that info exposes hold the state the eligibility checks depend on, and the test changes
 * that state in order.
 */
package unnamed

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import io.healthy.dip.instruction.InstructionsActivity
import io.healthy.urine.model.reducers.Actions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInfoProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val info = AppContainer.component.appInfoProvider.get()

    @Test
    fun describesTheAppAndTheDevice() {
        assertEquals("7.4.0+254", info.appVersion.value)
        val uuid = info.model.state.clientState.deviceUuid
        // The user agent must start with the version without its build number and the model's
        // device UUID, then carry three non-empty fields and end in dip_e2e.
        assertTrue(info.userAgent.value, info.userAgent.value.matches(Regex("7\\.4\\.0;$uuid;android;.+;.+;.+;dip_e2e")))
        assertEquals("en", info.languageParams.value["appLanguage"])
        assertEquals(uuid, info.deviceParams.value["deviceId"])
        assertEquals("start", info.loadRawJson("chat_input_results").getJSONObject("groups").keys().asSequence().first())
        // Level 45 on a scale of 50 gives 45 * 100 / 50 = 90 percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        assertEquals(90, info.batteryLevelPercent)
    }

    @Test
    fun checksNetworkCameraAndShortFlow() {
        // Robolectric reports a connected active network until the shadow clears it.
        assertTrue(info.isNetworkConnected())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(info.isNetworkConnected())
        // No camera grant exists yet, so the permission counts as missing and the short flow is
        // refused regardless of orders.
        assertTrue(info.isCameraPermissionMissing())
        assertFalse(info.isShortFlowEligible())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Without a successful order there is no short flow; one within the configured days gives it.
        assertFalse(info.isShortFlowEligible())
        info.model.dispatch(Actions.UpdateInitConfiguration(io.healthy.urine.core.InitResponse(shortFlowMinDaysSinceLastSuccessfulOrder = 7)))
        info.orderManager.markSuccess()
        assertTrue(info.isShortFlowEligible())
        // A failure timestamp later than the recorded success withdraws eligibility again.
        info.orderManager.failureTimestamp = System.currentTimeMillis() + 1
        assertFalse(info.isShortFlowEligible())
    }

    @Test
    fun startsTheInstructions() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // Passing true records the demo skip in the scan-flow state before the instructions screen
        // is started.
        info.startInstructions(activity, true)
        assertTrue(info.model.state.scanFlowState.withDemoSkip)
        assertEquals(InstructionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
