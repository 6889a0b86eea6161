package io.healthy.dip.camera

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import javax.imageio.ImageIO

/**
 * A STAND-IN FOR THE PHONE'S CAMERA, which this machine does not have. It films a still picture:
 * the image file named by the setting (System property) dip.camera.image, else
 * stubs/camera/board.png (a colour board with its QR code and a test stick). It shows the picture
 * in the preview view and hands it to the listener as NV21 preview frames (the luminance plane,
 * then the colour of each 2x2 block as V and U), FRAME_MILLIS apart, on the main thread, until
 * closed.
 */
class CameraDevice {
    fun interface FrameListener {
        fun onPreviewFrame(data: ByteArray, width: Int, height: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var next: Runnable? = null

    /** False when the camera cannot be opened (the picture cannot be read). */
    fun open(preview: ImageView, listener: FrameListener): Boolean {
        close()
        val image = File(System.getProperty("dip.camera.image") ?: "stubs/camera/board.png")
            .takeIf { it.canRead() }?.let { ImageIO.read(it) } ?: return false
        val width = image.width
        val height = image.height
        val colors = IntArray(width * height)
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            val rgb = image.getRGB(x, y)
            val luma = (299 * (rgb shr 16 and 0xff) + 587 * (rgb shr 8 and 0xff) + 114 * (rgb and 0xff)) / 1000
            frame[y * width + x] = luma.toByte()
            colors[y * width + x] = rgb
        }
        for (y in 0 until height - 1 step 2) for (x in 0 until width - 1 step 2) {
            val rgb = image.getRGB(x, y)
            val (r, g, b) = Triple(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff)
            val at = width * height + y / 2 * width + x
            frame[at] = (128 + (500 * r - 419 * g - 81 * b) / 1000).toByte()
            frame[at + 1] = (128 + (-169 * r - 331 * g + 500 * b) / 1000).toByte()
        }
        preview.setImageBitmap(Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888))
        next = object : Runnable {
            override fun run() {
                listener.onPreviewFrame(frame.copyOf(), width, height)
                handler.postDelayed(this, FRAME_MILLIS)
            }
        }.also { handler.post(it) }
        return true
    }

    fun close() {
        next?.let(handler::removeCallbacks)
        next = null
    }

    private companion object {
        const val FRAME_MILLIS = 100L
    }
}
