/*
 * Turns the server's question JSON into typed Question objects and gives each answer type the form
 * the server takes. QuestionJson picks the class by "type" and reads strings, dates, colors and
 * options with their defaults. Each subclass reads its own keys in its constructor, so a malformed
 * question throws while the list is being built. From the answers so far, a question decides
 * whether it is shown and whether an answer stops the questionnaire; DisplayCondition ties a
 * slider to an earlier selection answer. All of these are Serializable, so they can travel in
 * Bundle arguments such as AnswerDialog's.
 */
package unnamed

import android.graphics.Color
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The questions of a questionnaire as the server sends them (QuestionnaireResponse.questions), one
 * JSON object each:
 * - every question: "key", "type", "title", "subtitle"?, "button"? {"text", "visible"? (true)};
 * - "bullets": "bullets" [text];
 * - "selectable": "options" [option], "singleSelect"? (false), "min"? (1), "max"? (options),
 *   "style"? ("BUTTONS", "RADIO" or "CHECKMARK"; RADIO for single, CHECKMARK for multi select);
 * - "singleSelect": "options" [option], "explanation"? {"title", "text"}: a tap answers;
 * - "date": "hint"?, "minDate"?, "maxDate"?, "defaultDate"? ("yyyy-MM-dd");
 * - "form": "required"? (false), "dialog"? (false: asked in a sheet over the screen), "fields"
 *   [{"id", "label"?, "hint"?, "lineType"? ("SINGLE_LINE"), "keyboardType"? ("TEXT"),
 *   "validation"? (params the server checks the value with)}];
 * - "slider": "sliders" [{"key", "sliderLabel", "fillTextColor"?, "fillBackgroundColor"?,
 *   "displayWhen" {"questionKey", "selectionIncludes"}, "options" [{"label", "value"}]}]: a slider
 *   shows while the answer to questionKey holds selectionIncludes; with none shown it is skipped.
 * An option is {"label", "value", "exclusive"?, "stop"? (choosing it ends the questionnaire),
 * "backgroundColor"?, "textColor"?}.
 */
abstract class Question(json: JSONObject) : Serializable {
    /**
     * Required: a missing key throws JSONException.
     */
    val key: String = json.getString("key")
    /**
     * Missing keys and JSON null both read as "" through readString, where a plain optString would
     * give the text "null" for a JSON null.
     */
    val title: String = QuestionJson.readString(json, "title")
    val subtitle: String = QuestionJson.readString(json, "subtitle")
    @JvmField val button: ButtonConfig? = json.optJSONObject("button")?.let { ButtonConfig(it.getString("text"), it.optBoolean("visible", true)) }

    /** Whether the question is asked after these answers. */
    open fun isShown(answers: Map<String, Answer>) = true

    /** Whether this answer ends the questionnaire. */
    open fun stops(answer: Answer) = false
}

class ButtonConfig(@JvmField val text: String, @JvmField val visible: Boolean) : Serializable

/** What a question screen hands back: an answer. */
interface Response

abstract class Answer : Response, Serializable {
    /** The answer as the server takes it. */
    abstract fun toJson(): Any
}

class BulletsQuestion(json: JSONObject) : Question(json) {
    val bullets: List<String> = QuestionJson.strings(json.getJSONArray("bullets"))
}

class BulletsAnswer : Answer() {
    /**
     * A bullets answer carries no data; true only marks it as given.
     */
    override fun toJson() = true
}

open class SelectableQuestion(json: JSONObject) : Question(json) {
    val options: List<SelectableItem> = QuestionJson.parseItems(json)
    val singleSelect = json.optBoolean("singleSelect")
    val min = json.optInt("min", 1)
    /**
     * Defaults to the number of options, so with no max every option may be chosen.
     */
    val max = json.optInt("max", options.size)
    /**
     * A style name other than the three enum names throws IllegalArgumentException.
     */
    val style: SelectStyle = SelectStyle.valueOf(json.optString("style").ifEmpty { if (singleSelect) "RADIO" else "CHECKMARK" })

    /**
     * Stops when any chosen value belongs to an option marked stop; the answer must be a
     * SelectableAnswer, or the cast throws.
     */
    override fun stops(answer: Answer) = options.any { it.stop && it.value in (answer as SelectableAnswer).values }
}

class SelectableAnswer(val values: List<String>) : Answer() {
    override fun toJson() = JSONArray(values)
}

class SingleSelectQuestion(json: JSONObject) : Question(json) {
    val options: List<SelectableItem> = QuestionJson.parseItems(json)
    /**
     * An explanation needs a title; its text defaults to empty.
     */
    val explanation: Explanation? = json.optJSONObject("explanation")?.let { Explanation(it.getString("title"), QuestionJson.readString(it, "text")) }

    override fun stops(answer: Answer) = options.any { it.stop && it.value == (answer as SingleSelectAnswer).value }
}

class Explanation(val title: String, val text: String) : Serializable

class SingleSelectAnswer(val value: String) : Answer() {
    override fun toJson() = value
}

class DateQuestion(json: JSONObject) : Question(json) {
    /**
     * An empty or absent hint becomes null.
     */
    @JvmField val hint: String? = json.optString("hint").ifEmpty { null }
    @JvmField val minDate: Date? = QuestionJson.date(json, "minDate")
    @JvmField val maxDate: Date? = QuestionJson.date(json, "maxDate")
    @JvmField val defaultDate: Date? = QuestionJson.date(json, "defaultDate")
}

class DateAnswer(@JvmField val date: Date) : Answer() {
    /**
     * Uses the same yyyy-MM-dd pattern that dates are read with. Locale.US keeps the digits ASCII
     * whatever the device locale.
     */
    override fun toJson(): Any = SimpleDateFormat(QuestionJson.DATE_FORMAT, Locale.US).format(date)
}

typealias DatePickerQuestion = DateQuestion
typealias DatePickerAnswer = DateAnswer

/**
 * A form question: its fields by id, in order.
 */
class Form(json: JSONObject) : Question(json) {
    val required = json.optBoolean("required")
    val dialog = json.optBoolean("dialog")
    /**
     * associateBy keeps the JSON order; when two fields share an id, only the last is kept.
     */
    val fields: Map<String, Field> = QuestionJson.objects(json.getJSONArray("fields")).map { Field(it) }.associateBy { it.id }

    class Field(json: JSONObject) : Serializable {
        val id: String = json.getString("id")
        val label: String? = json.optString("label").ifEmpty { null }
        val hint: CharSequence? = json.optString("hint").ifEmpty { null }
        /**
         * A missing lineType means SINGLE_LINE; an unknown name throws.
         */
        val lineType = LineType.valueOf(json.optString("lineType").ifEmpty { "SINGLE_LINE" })
        val keyboardType = KeyboardType.valueOf(json.optString("keyboardType").ifEmpty { "TEXT" })
        /** The params the server checks this field's value with, or null when it is not checked. */
        val validation: String? = json.optJSONObject("validation")?.toString()
    }

    enum class LineType { SINGLE_LINE, MULTI_LINE }

    enum class KeyboardType { TEXT, NUMBER, EMAIL }
}

/**
 * The nested Answer holds one field's value and label and hides the outer Answer by name, so the
 * supertype is written in full.
 */
class FormAnswers(val answers: Map<String, Answer>) : unnamed.Answer() {
    class Answer(val id: String, val value: String, val label: String?) : Serializable

    /**
     * Sends field id to value; the labels are not sent.
     */
    override fun toJson() = JSONObject(answers.mapValues { it.value.value })
}

class SliderQuestion(json: JSONObject) : Question(json) {
    /**
     * A LinkedHashMap, so the sliders keep their JSON order.
     */
    val sliders: Map<String, Slider> = LinkedHashMap<String, Slider>().also { map ->
        QuestionJson.objects(json.getJSONArray("sliders")).forEach { SliderJsonParser(map).invoke(it) }
    }

    /** The sliders shown for the answers so far. */
    var shownSliders: List<Slider> = emptyList()

    override fun isShown(answers: Map<String, Answer>): Boolean {
        // A side effect: the filter result is stored for SliderQuestionView. isShown must
        // therefore run, as the session's next does, before the screen is built; the list is empty
        // until then.
        shownSliders = sliders.values.filter { it.displayWhen.holds(answers) }
        return shownSliders.isNotEmpty()
    }

    class Slider(
        val key: String,
        val sliderLabel: String,
        val fillTextColor: Int?,
        val fillBackgroundColor: Int?,
        val options: List<SliderOption>,
        val displayWhen: DisplayCondition,
    ) : Serializable
}

class SliderOption(val label: String, val value: String) : Serializable

class SliderAnswer(val values: Map<String, String>) : Answer() {
    override fun toJson() = JSONObject(values)
}

class DisplayCondition(val questionKey: String, val selectionIncludes: String) : Serializable {
    /**
     * A missing answer, or any other answer type, never holds; for a multi select answer, it is
     * enough that the value is among those chosen.
     */
    fun holds(answers: Map<String, Answer>) = when (val answer = answers[questionKey]) {
        is SelectableAnswer -> selectionIncludes in answer.values
        is SingleSelectAnswer -> selectionIncludes == answer.value
        else -> false
    }
}

/**
 * One option of a selectable question; SelectableRowAdapter marks it selected.
 */
class SelectableItem(
    @JvmField val label: String,
    @JvmField val value: String,
    @JvmField val exclusive: Boolean,
    @JvmField val stop: Boolean,
    @JvmField val backgroundColor: Int?,
    @JvmField val textColor: Int?,
) : Serializable {
    /**
     * Mutable selection state, kept apart from the option data.
     */
    @JvmField var selected = false

    /**
     * A new item with the same data and the given selection, leaving this one as it was.
     */
    fun copy(selected: Boolean) = SelectableItem(label, value, exclusive, stop, backgroundColor, textColor).also { it.selected = selected }
}

/** The selectable rows' look: buttons, radio rows or checkmark rows. */
enum class SelectStyle { BUTTONS, RADIO, CHECKMARK }

object QuestionJson {
    const val DATE_FORMAT = "yyyy-MM-dd"

    /** The string under key, "" when there is none. */
    @JvmStatic
    fun readString(json: JSONObject, key: String): String = if (json.isNull(key)) "" else json.optString(key)

    /** A slider's options. */
    @JvmStatic
    fun parseOptions(json: JSONObject): List<SliderOption> =
        objects(json.getJSONArray("options")).map { SliderOption(it.getString("label"), it.getString("value")) }

    /**
     * Option flags default to false; colors are null when absent.
     */
    fun parseItems(json: JSONObject): List<SelectableItem> = objects(json.getJSONArray("options")).map {
        SelectableItem(it.getString("label"), it.getString("value"), it.optBoolean("exclusive"), it.optBoolean("stop"), color(it, "backgroundColor"), color(it, "textColor"))
    }

    /**
     * One unknown type throws for the whole list, so no partial list comes back.
     */
    fun parseQuestions(questions: JSONArray): List<Question> = objects(questions).map {
        when (val type = it.getString("type")) {
            "bullets" -> BulletsQuestion(it)
            "selectable" -> SelectableQuestion(it)
            "singleSelect" -> SingleSelectQuestion(it)
            "date" -> DateQuestion(it)
            "form" -> Form(it)
            "slider" -> SliderQuestion(it)
            else -> throw IllegalArgumentException("Unknown question type $type")
        }
    }

    /**
     * Throws when an element is not a JSON object.
     */
    fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }

    /**
     * Empty or missing gives null; text not in yyyy-MM-dd throws ParseException.
     */
    fun date(json: JSONObject, key: String): Date? = readString(json, key).ifEmpty { null }?.let { SimpleDateFormat(DATE_FORMAT, Locale.US).parse(it) }

    /**
     * Color.parseColor takes #RRGGBB, #AARRGGBB or a known color name; anything else throws
     * IllegalArgumentException.
     */
    private fun color(json: JSONObject, key: String) = readString(json, key).ifEmpty { null }?.let { Color.parseColor(it) }
}
