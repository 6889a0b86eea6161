/*
 * Runs the camera screen under Robolectric, with the app component wired by hand and a current
 * order set in setUp. Two tests point the system property dip.camera.image at a black image file
 * and expect the too-dark advice. tearDown clears the property so that no later test sees it. The
 * tests cover the advice and leaving the scan, a scan that outlives its session window while the
 * instructions screen waits behind it, and a full capture whose analysis keeps running after the
 * hand-over to the analysis screen.
 */
package io.healthy.dip.camera

import android.Manifest
import android.content.Intent
import android.widget.TextView
import io.healthy.dip.R
import io.healthy.dip.analysis.AnalysisActivity
import io.healthy.dip.instruction.InstructionsActivity
import io.healthy.dip.opening.OpeningActivity
import io.healthy.urine.model.Exam
import io.healthy.urine.model.directoryForExam
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import unnamed.CurrentOrder
import unnamed.DialogConfigs

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var component: AppComponent
    /**
     * Read from the provider on each use, so it always uses the component that setUp built.
     */
    private val model get() = component.modelProvider.get()

    @Before
    fun setUp() {
        AppContextHolder.globalContext = app
        component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
        component.orderManagerProvider.get().currentOrder = CurrentOrder("order-1")
    }

    @After
    fun tearDown() {
        System.clearProperty("dip.camera.image")
    }

    /**
     * Each of up to 500 rounds runs 100 ms of main-looper time, then checks, then sleeps 30 ms of
     * real time so that background work can move on. If the check never passes, the test fails
     * with an error.
     */
    private fun awaitUntil(check: () -> Boolean) {
        repeat(500) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (check()) return
            Thread.sleep(30)
        }
        error("condition not reached")
    }

    @Test
    fun aDarkPictureGetsTheScannersAdviceAndLeavingRestartsTheFlow() {
        // A new grey BufferedImage has every pixel at zero, so this 160 by 120 file is fully
        // black.
        val dark = File(app.cacheDir, "dark.png").also { ImageIO.write(BufferedImage(160, 120, BufferedImage.TYPE_BYTE_GRAY), "png", it) }
        System.setProperty("dip.camera.image", dark.path)
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val title = activity.findViewById<TextView>(R.id.feedbackTitle)
        awaitUntil { title.text == app.getString(R.string.feedback_too_dark_title) }
        assertEquals(app.getString(R.string.feedback_too_dark_message), activity.findViewById<TextView>(R.id.feedbackMessage).text)

        // Leaving the scan drops its session and restarts the flow in a new task, without the old screens.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        // The dialog's confirm callback is called directly, without a click on its button.
        activity.supportFragmentManager.fragments.filterIsInstance<CancellationDialog>().single().onConfirm!!()
        assertNull(model.state.examState.scanSession)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, restart.component!!.className)
        // The flags must be exactly these two; any extra flag would fail the equality.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun aScanThatOutlastsTheSessionsWindowClosesForTheInstructionsTimeout() {
        val dark = File(app.cacheDir, "dark.png").also { ImageIO.write(BufferedImage(160, 120, BufferedImage.TYPE_BYTE_GRAY), "png", it) }
        System.setProperty("dip.camera.image", dark.path)
        // The permission is granted here so that the instructions screen built below does not stop
        // on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val preferences = component.preferencesProvider.get()
        preferences.setScanInProgress(true)
        // The scan is marked as started 119 s ago. After the 2 s idled below it is 121 s old,
        // which this test expects to lie past the session window.
        preferences.setScanStartTime(System.currentTimeMillis() - 119_000)
        // The instructions screen is set up, then paused and stopped, so it sits in the background
        // behind the camera.
        val instructions = Robolectric.buildActivity(InstructionsActivity::class.java).setup().pause().stop()

        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(camera.isFinishing)

        // The instructions screen behind it is shown again and ends the session.
        instructions.restart().resume()
        // Once resumed, the instructions screen ends the exam as a client timeout and adds the
        // Timeout dialog. last() takes the newest dialog if more than one was added.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(CurrentOrder.ExamStatus.CLIENT_TIMEOUT, component.orderManagerProvider.get().currentOrder!!.status)
        val dialog = instructions.get().supportFragmentManager.fragments.filterIsInstance<CancellationDialog>().last()
        assertEquals(DialogConfigs.Timeout::class.java, dialog.config!!.javaClass)
    }

    @Test
    fun theFoundBoardIsCapturedAnalysedAndHandedToTheAnalysisScreen() {
        // This test sets no image property and expects the board to be found.
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // The hand-over happens before the analysis ends, so the new screen is awaited first and
        // the algorithm's result separately below.
        awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(AnalysisActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        // The algorithm runs on after the hand-over.
        awaitUntil { model.state.examState.scanSession?.algorithmResult != null }
        val session = model.state.examState.scanSession!!
        assertTrue(session.algorithmSuccess)
        assertEquals("order-1", session.orderId)
        assertEquals("1234561", session.colorBoardId)
        val exam = model.state.examState.successfulExams.single()
        // Three frames were kept, and the algorithm counted all three as valid.
        assertEquals(3, exam.frames.size)
        assertEquals(3, exam.algorithmResult.output.validFrames)
        // The trace is written gzipped into the exam's folder, which is found from the session's
        // local id. Every frame file must be non-empty.
        val folder = Exam.directoryForExam(session.localId)
        assertTrue(File(folder, "trace.json.gz").exists())
        exam.frames.forEach { assertTrue(File(it.path).length() > 0) }
    }
}
