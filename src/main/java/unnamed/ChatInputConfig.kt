/*
 * Holds a parsed chat script and answers what a session running it asks: the step at a group and
 * index, which group a name leads to, and how a text reads with its placeholders filled.
 * Conditions are parsed once at construction; values are looked up again on every call.
 */
package unnamed

import org.json.JSONObject

/**
 * A chat script and the values it is run with. The script is a JSON object:
 * - "groups": named lists of steps; the chat begins with group "start" and ends where a group ends.
 * - "conditions": named choices between two groups, as ConditionParser reads them:
 *   {"condition": {"paramName": "mandatoryPcp", "paramValue": true}, "groupName": "a", "altGroupName": "b"};
 *   a step that names a condition goes to groupName when the value equals paramValue, else to
 *   altGroupName ("" goes on with the next step).
 * Texts may hold {name} or {name.property}, read from context, then from dataModel.
 */
class ChatInputConfig @JvmOverloads constructor(
    val config: JSONObject,
    val context: Map<String, Any?> = emptyMap(),
    val dataModel: Map<String, Any?>? = null,
) {
    constructor(json: String) : this(JSONObject(json))

    private val groups = config.getJSONObject("groups")

    @Suppress("UNCHECKED_CAST")
    private val conditions: Map<String, ConditionGroup> = config.optJSONObject("conditions")?.let { json ->
        json.keys().asSequence().map { ConditionParser(json).invoke(it) as Pair<String, ConditionGroup> }.toMap()
    } ?: emptyMap()

    /**
     * Null when the group is missing or the index is past its end.
     */
    fun step(group: String, index: Int): JSONObject? = groups.optJSONArray(group)?.optJSONObject(index)

    fun hasGroup(name: String) = groups.has(name)

    /** The group a name leads to: a group's own name, or a condition's choice ("" = next step). */
    fun resolve(name: String): String {
        val choice = conditions[name] ?: return name
        val value = value(choice.condition.paramName)
        // Compared as strings: a paramValue of true is met by a Boolean true or the string "true",
        // while a missing value (null) never matches and takes altGroupName.
        val met = value?.toString() == choice.condition.paramValue.toString()
        // Resolves again, so a condition may lead to another condition; names that are not
        // conditions come back unchanged.
        return resolve(if (met) choice.groupName else choice.altGroupName)
    }

    /** The template with each {path} filled in; unknown paths stay as written. */
    fun text(template: String): String = PLACEHOLDER.replace(template) { match ->
        value(match.groupValues[1])?.toString() ?: match.value
    }

    /** The template filled in, or null when one of its paths has no value. */
    fun fill(template: String): String? {
        var missing = false
        val text = PLACEHOLDER.replace(template) { match ->
            value(match.groupValues[1])?.toString() ?: run { missing = true; "" }
        }
        // E.g. "Hi {a} {b}" with only a known gives null.
        return text.takeUnless { missing }
    }

    /** A value by path: the first name from context or dataModel, then map keys or getters. */
    fun value(path: String): Any? {
        val names = path.split('.')
        // containsKey wins even for a null entry, so a null in context hides dataModel's value for
        // the same name.
        var value: Any? = if (context.containsKey(names[0])) context[names[0]] else dataModel?.get(names[0])
        for (name in names.drop(1)) {
            value = when (value) {
                null -> return null
                is Map<*, *> -> value[name]
                else -> value.javaClass.methods.firstOrNull {
                    // The getter is matched case-insensitively: "user.name" calls getName(); with
                    // no such getter the value becomes null.
                    it.parameterCount == 0 && it.name.equals("get$name", true)
                }?.invoke(value)
            }
        }
        return value
    }

    private companion object {
        /**
         * Only letters, digits, underscores and dots count, so "{a-b}" stays plain text.
         */
        val PLACEHOLDER = Regex("\\{([A-Za-z0-9_.]+)\\}")
    }
}
