/*
 * A mutable record of one capture, exposed as plain JVM fields: frames start empty unless a list
 * is passed, output and trace stay null until set, and stickFaceDown starts false.
 */
package unnamed

import io.healthy.core.camera.Frame
import org.json.JSONObject

/**
 * One capture session: the frames taken for an exam and what the algorithm made of them. AlgoRunner
 * fills the output, the trace and errorCode (0 while no boundary or failure is found).
 */
class MainSession(
    @JvmField val examId: String,
    @JvmField val frames: MutableList<Frame> = ArrayList(),
) {
    @JvmField var algoOutput: JSONObject? = null
    @JvmField var traceJson: JSONObject? = null
    @JvmField val recordings: MutableList<String> = ArrayList()
    @JvmField var errorCode: Int = 0
    /** The algorithm suspects the stick lies face down. */
    @JvmField var stickFaceDown: Boolean = false
}
