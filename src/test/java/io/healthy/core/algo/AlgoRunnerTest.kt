/*
 * Runs AlgoRunner under Robolectric on synthetic greyscale frames and checks the error code that
 * each kind of picture gives, plus the full output for a real board image. setUp must run before
 * the runner is built: it sets the global context and prepares the algorithm's folders. frame
 * builds a one-byte-per-pixel frame from a pixel function. run wraps frames in a session, runs the
 * algorithm into a fresh folder and keeps its boolean result in succeeded, returning the session
 * so that tests can read errorCode and the outputs.
 */
package io.healthy.core.algo

import io.healthy.core.camera.Frame
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppContextHolder
import unnamed.CameraSettings
import unnamed.JsonFileStore
import unnamed.MainSession
import unnamed.SessionInfo

@RunWith(RobolectricTestRunner::class)
class AlgoRunnerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var runner: AlgoRunner
    private var succeeded: Boolean? = null

    @Before
    fun setUp() {
        AppContextHolder.globalContext = context
        AlgoSetup.prepare(context.cacheDir.path, context.filesDir.path, "none")
        runner = AlgoRunner(JsonFileStore(context, SessionInfo(context)))
    }

    private fun frame(width: Int, height: Int, path: String? = null, pixel: (Int, Int) -> Int) = Frame().apply {
        // Row-major: index it maps to x = it % width and y = it / width, so index 130 at width 64
        // is (2, 2). toByte keeps the low 8 bits, so values above 127 become negative bytes (150
        // becomes -106).
        val data = ByteArray(width * height) { pixel(it % width, it / width).toByte() }
        init(data, CameraSettings(width, height, false, null), JSONObject(), true)
        path?.let { setFilePath(it) }
    }

    private fun run(vararg frames: Frame, recordings: Boolean = false) = MainSession("exam", frames.toMutableList()).also {
        // nanoTime gives each run its own folder, so runs within one test don't share output.
        val folder = File(context.filesDir, "exams/${System.nanoTime()}").apply { mkdirs() }
        succeeded = runner.runAlgo(it, recordings, ".mp4", folder.path)
    }

    @Test
    fun aCapturedBoardPassesAndItsQrCodeIsRead() {
        val image = ImageIO.read(File("stubs/camera/board.png"))
        // getSample with band 0 takes the first band of each PNG pixel as its grey value.
        val board = { frame(image.width, image.height) { x, y -> image.raster.getSample(x, y, 0) } }
        val session = run(board(), board())

        assertEquals(0, session.errorCode)
        assertEquals(true, succeeded)
        assertTrue(session.algoOutput!!.getBoolean("success"))
        assertEquals("1234561", session.algoOutput!!.getString("qrCode"))
        assertEquals(2, session.traceJson!!.getJSONArray("frames").length())
    }

    @Test
    fun eachBoundaryOfTheRunGivesItsErrorCode() {
        val dark = { frame(64, 48) { _, _ -> 10 } }
        assertEquals(10, run(dark(), dark()).errorCode)
        assertEquals(false, succeeded)
        val empty = { frame(64, 48) { _, _ -> 150 } }
        assertEquals(11, run(empty(), empty()).errorCode)
        // A board whose edges fade over a dozen pixels is out of focus.
        val blurred = { frame(64, 48) { x, y -> if (y in 10..38) 170 - 130 * minOf(x - 8, 12, 56 - x).coerceIn(0, 12) / 12 else 170 } }
        // In blurred, rows 10 to 38 fade with the distance from the board's edge. At x = 14 it is
        // min(6, 12, 42) = 6, so the value is 170 - 130 * 6 / 12 = 105; x of 8 or less gives 170,
        // and x from 20 to 44 gives 40.
        assertEquals(13, run(blurred(), blurred()).errorCode)
        // A 12 by 10 dark patch (x 26 to 37, y 19 to 28) in the middle of a 64 by 48 frame.
        val far = { frame(64, 48) { x, y -> if (x in 26..37 && y in 19..28) 40 else 170 } }
        assertEquals(8, run(far(), far()).errorCode)
        // A sharp board without its QR code cannot be normalised.
        val plain = { frame(64, 48) { x, y -> if (x in 10..50 && y in 8..40) 40 else 170 } }
        // plain's dark rectangle covers x 10 to 50 and y 8 to 40 with sharp edges.
        assertEquals(9, run(plain(), plain()).errorCode)
        // A frame without a file path has no recording to look for: the run ends with 15.
        assertEquals(15, run(plain(), recordings = true).errorCode)
    }
}
