/*
 * Runs the instructions screen, which asks for the camera permission and leads through a chat to
 * the camera. setUp wires the component, saves the demo-skip flag and sets a current order. The
 * tests cover the permission refusals and the settings route, a recreated screen, a scan session
 * that runs out, and leaving the screen. The dialog helper finds the newest cancellation dialog
 * that is still added. The confirm helper runs the confirm callback and then dismisses the dialog
 * by hand.
 */
package io.healthy.dip.instruction

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import io.healthy.dip.camera.CameraActivity
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.troubleshooting.TroubleshootingActivity
import io.healthy.urine.model.reducers.Actions
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule
import unnamed.CancellationDialog
import unnamed.ChatFragment
import unnamed.CurrentOrder
import unnamed.DialogConfigs

@RunWith(RobolectricTestRunner::class)
class InstructionsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var component: AppComponent

    @Before
    fun setUp() {
        AppContextHolder.globalContext = app
        component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
        component.modelProvider.get().dispatchAndSave(Actions.StartWithDemoSkip(true))
        component.orderManagerProvider.get().currentOrder = CurrentOrder("order-1")
    }

    private fun InstructionsActivity.dialog() =
        supportFragmentManager.fragments.filterIsInstance<CancellationDialog>().lastOrNull { it.isAdded }

    private fun CancellationDialog.confirm() {
        onConfirm!!()
        dismiss()
    }

    @Test
    fun theCameraPermissionIsAskedAgainSentToSettingsAndOnceGrantedTheCameraOpens() {
        val controller = Robolectric.buildActivity(InstructionsActivity::class.java).setup()
        val activity = controller.get()
        // Without the permission granted, setting up the screen requests exactly the camera
        // permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Denied with the rationale shown: the permission can be asked for again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // The permission result is fed in directly, with request code 0.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        assertEquals(DialogConfigs.Permission::class.java, activity.dialog()!!.config!!.javaClass)

        // Denied for good: only the app's settings can grant it.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()
        // Confirming the Settings dialog starts the app-details settings screen.
        activity.dialog()!!.apply { assertEquals(DialogConfigs.Settings::class.java, config!!.javaClass) }.confirm()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Granted in the settings: back on the screen, no permission dialog is shown again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The screen goes through pause, stop, restart, start and resume, as on a return from the
        // settings app.
        controller.pause().stop().restart().start().resume()
        ShadowLooper.idleMainLooper()
        assertNull(activity.viewModel.state.permissionStatus)
        assertNull(activity.dialog)
        // A grant result that arrives late also leaves no permission status behind.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        assertNull(activity.viewModel.state.permissionStatus)

        // The chat ends with the user ready to scan.
        repeat(40) { if (activity.chatSession.input == null) ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) }
        activity.chatSession.choose(0)
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRecreatedScreenShowsOneChat() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // recreate() builds the screen a second time, so a chat fragment added on every creation
        // would appear twice.
        val activity = Robolectric.buildActivity(InstructionsActivity::class.java).setup().recreate().get()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is ChatFragment })
    }

    @Test
    fun aScanSessionThatRunsOutEndsTheExamAndLeadsToTroubleshooting() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val preferences = component.preferencesProvider.get()
        preferences.setScanInProgress(true)
        // A scan started 115 s ago has not run out at setup, so no dialog shows. The 6 s of looper
        // time below take it to 121 s, past the window, and the exam ends as a client timeout.
        preferences.setScanStartTime(System.currentTimeMillis() - 115_000)
        val activity = Robolectric.buildActivity(InstructionsActivity::class.java).setup().get()
        assertNull(activity.dialog())

        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        assertEquals(CurrentOrder.ExamStatus.CLIENT_TIMEOUT, component.orderManagerProvider.get().currentOrder!!.status)
        activity.dialog()!!.apply { assertEquals(DialogConfigs.Timeout::class.java, config!!.javaClass) }.confirm()
        // Confirming the Timeout dialog clears the timed-out flag and opens troubleshooting with
        // the TIMEOUT flow.
        assertFalse(preferences.isTimedOut())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TroubleshootingActivity::class.java.name, next.component!!.className)
        assertEquals("TIMEOUT", next.getStringExtra("FLOW"))
    }

    @Test
    fun leavingTheInstructionsRestartsWithoutTheTestOrItsOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val model = component.modelProvider.get()
        // A saved scan session for the order is in place before the screen opens.
        model.dispatchAndSave(Actions.StartScanSession("local-1", "order-1", 1))
        val activity = Robolectric.buildActivity(InstructionsActivity::class.java).setup().get()
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        // The confirm starts the opening screen, whose intent is used to build it below.
        activity.dialog()!!.confirm()
        // The restarted opening drops the scan session and the order: the initialization gives a new one.
        Robolectric.buildActivity(OpeningActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        assertNull(model.state.examState.scanSession)
        assertNull(component.orderManagerProvider.get().currentOrder)
    }
}
