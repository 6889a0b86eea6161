/*
 * Models one result line and its JSON round trip, the enum of result parameters, and the section
 * type the results screens lay out.
 */
package unnamed

import org.json.JSONObject

/**
 * One patch result as the results screens show it: the parameter, its value and its category.
 */
class SymptomItem(
    val parameter: SymptomType?,
    val value: String,
    val category: SymptomCategory,
) {
    enum class SymptomCategory { IRRELEVANT, NEGATIVE, POSITIVE }

    /**
     * A null parameter leaves its key out, since org.json's put drops a null value.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("parameter", parameter?.name)
        .put("value", value)
        .put("category", category.name)

    companion object {
        // value and category are required, and getString throws when either is absent. valueOf
        // throws for a name that no enum constant has.
        fun fromJson(json: JSONObject) = SymptomItem(
            AppUtils.optStringOrNull(json, "parameter")?.let { SymptomType.valueOf(it) },
            json.getString("value"),
            SymptomCategory.valueOf(json.getString("category")),
        )
    }
}

enum class SymptomType { LEU, NIT, BLO, ALB, CRE, ACR, URO, PRO, PH, SG, KET, BIL, GLU }

/**
 * A titled block of result ranges; each range is coloured by whether it matches the result.
 */
class SymptomsSection(
    val title: String,
    val subtitle: String?,
    val ranges: List<RangeItem>,
    val info: String?,
    val expanded: Boolean,
) {
    class RangeItem(val displayValue: String, val displaySubtitle: String?, val color: Int, val matches: Boolean)
}
