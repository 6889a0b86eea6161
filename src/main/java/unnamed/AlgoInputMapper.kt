/*
 * Builds the algorithm's JSON input for a session, with the frames kept in session order under the
 * keys examId and frames.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

/**
 * The algorithm's input for a session: its id and each frame's description.
 */
object AlgoInputMapper {
    @JvmStatic
    fun toAlgoInput(session: MainSession): JSONObject = JSONObject()
        .put("examId", session.examId)
        .put("frames", JSONArray(session.frames.map { it.toAlgoInputJson() }))
}
