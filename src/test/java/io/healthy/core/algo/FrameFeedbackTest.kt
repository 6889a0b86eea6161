/*
 * Checks that FrameFeedback.fromCode maps each scan status code to the expected title string, that
 * each message id is one below its title id, and one message text in full. Code 42 expects the
 * same title as 0.
 */
package io.healthy.core.algo

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrameFeedbackTest {
    @Test
    fun eachScanStatusGivesItsAdviceUnderThePinnedIds() {
        val context = RuntimeEnvironment.getApplication()
        val titles = mapOf(
            -1 to "Something went wrong", 0 to "Too dark", 1 to "Board not found", 2 to "Too far",
            3 to "Too bright", 4 to "Hold still", 5 to "Straighten the phone", 6 to "Too close", 42 to "Too dark",
        )
        titles.forEach { (code, title) ->
            val feedback = FrameFeedback.fromCode(code)
            // The "code $code" message names the entry that failed.
            assertEquals("code $code", title, context.getString(feedback.titleResId))
            // The message id sits just below its title's.
            assertEquals(feedback.titleResId - 1, feedback.messageResId)
        }
        assertEquals("Move the phone closer to the colour board.", context.getString(FrameFeedback.FAR.messageResId))
    }
}
