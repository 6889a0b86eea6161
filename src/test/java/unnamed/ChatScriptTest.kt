/*
 * Runs the bundled chat scripts. One test drives the results script through a scripted session
 * with condition flags and a per-parameter data model, advancing the main looper so timed steps
 * play out, then checks the result rows, the first text, the button's triggers and the final
 * options. The other reads every chat_input_ script from the source tree and checks that each step
 * has a known type and that every group a step, option, event or condition points to is defined.
 */
package unnamed

import android.os.Looper
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScriptTest {
    /**
     * A data-model entry given as an object with result and analysis properties instead of a map;
     * the session must read both forms.
     */
    class Result(val result: String, val analysis: String)

    @Test
    fun resultsChatFollowsItsConditionsAndDataModel() {
        val context = RuntimeEnvironment.getApplication()
        val id = context.resources.getIdentifier("chat_input_results", "raw", context.packageName)
        val json = JSONObject(context.resources.openRawResource(id).reader().readText())
        val flags = mapOf(
            "partnerFailure" to false, "acrOnly" to false, "positiveResults" to true, "withDoctorNote" to false,
            "withFollowupKit" to false, "resultsFlowType" to "BLOOD_PRESSURE_WITH_SURVEY", "showSurvey" to true,
        )
        /**
         * pH is given as a map and ACR as a Result, and both must come out as ranged-result rows.
         */
        val data = mapOf("pH" to mapOf("result" to "6.5", "analysis" to "NEGATIVE"), "ACR" to Result("30", "POSITIVE"))
        val triggers = mutableListOf<String>()
        /**
         * The flags pick groups through the script's conditions, so changing them changes which
         * texts, buttons and options appear.
         */
        val session = ScriptedChatSession(ChatInputConfig(json, flags, data), ChatTracker(), Analytics().eventSource, true)
        session.listener = object : ChatSession.Listener {
            override fun toggleSound() {}
            override fun onTrigger(triggerName: String, payload: Any?) { triggers += triggerName }
        }
        session.start()
        /**
         * Steps are paced on the main looper; thirty seconds of virtual time lets the whole flow
         * play out before the items are read.
         */
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

        val results = session.items.filterIsInstance<RangedResultItem>()
        /**
         * ACR is shown under its full name and listed before pH, each as name, value and level.
         */
        assertEquals(listOf("Albumin to creatinine ratio 30 POSITIVE", "pH 6.5 NEGATIVE"), results.map { "${it.name} ${it.value} ${it.level}" })
        assertTrue((session.items.filterIsInstance<TextItem>().first().text).startsWith("Some of your results"))
        session.items.filterIsInstance<ButtonItem>().single().onClick!!()
        /**
         * Sorted because the test does not fix the order in which the two triggers fire.
         */
        assertEquals(listOf("RESULTS_GO_TO_BLOOD_PRESSURE", "RESULT_FLOW_WILL_FINISH"), triggers.sorted())
        assertEquals(listOf("Take the survey", "Finish"), session.input!!.options)
    }

    /** Every step of every flow's script is known and every group it names exists. */
    @Test
    fun flowScriptsNameOnlyTheirOwnGroups() {
        val types = setOf("text", "image", "icon", "section", "video", "replayableVideo", "rangedResult",
            "button", "options", "freeText", "trigger", "wait", "goto")
        // The path is relative to the module directory the test runs in, and the count of eight
        // makes any added or removed script fail until the number is updated.
        val scripts = File("src/main/res/raw").listFiles { file -> file.name.startsWith("chat_input_") }!!
        assertEquals(8, scripts.size)
        for (file in scripts) {
            val json = JSONObject(file.readText())
            val groups = json.getJSONObject("groups")
            val conditions = json.optJSONObject("conditions") ?: JSONObject()
            // optString gives an empty string for an option without a group, so that value must
            // pass the membership check; condition names count as targets as well as groups.
            val names = groups.keys().asSequence().toSet() + conditions.keys().asSequence() + ""
            val named = mutableListOf("start")
            // Each condition contributes the group it picks when it holds and its alternative.
            conditions.keys().forEach { named += listOf(conditions.getJSONObject(it).getString("groupName"), conditions.getJSONObject(it).getString("altGroupName")) }
            groups.keys().forEach { group ->
                val steps = groups.getJSONArray(group)
                for (i in 0 until steps.length()) {
                    val step = steps.getJSONObject(i)
                    assertTrue("${file.name} $step", step.getString("type") in types)
                    // A step's group is collected only when the key is present, unlike option
                    // groups, which are always collected.
                    step.optString("group").takeIf { step.has("group") }?.let { named += it }
                    step.optJSONArray("options")?.let { options -> (0 until options.length()).forEach { named += options.getJSONObject(it).optString("group") } }
                    step.optJSONObject("events")?.let { events -> events.keys().forEach { named += events.getString(it) } }
                }
            }
            named.forEach { assertTrue("${file.name} names $it", it in names) }
        }
    }
}
