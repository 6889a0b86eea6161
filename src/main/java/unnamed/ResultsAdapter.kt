/*
 * Binds one row per symptom item, then a single footer row only while footerText is non-empty. The
 * layout resource id doubles as the view type, so onCreateViewHolder inflates whatever
 * getItemViewType returned. onBindViewHolder tells the footer apart by its position being equal to
 * the item count.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.healthy.dip.R
import io.healthy.urine.model.Model

/**
 * The rows of a urine result (patch, value, category) and, once footerText is set, a footer row
 * with it.
 */
class ResultsAdapter(
    private val model: Model,
    private val appUtils: AppInfoProvider,
    val editable: Boolean,
    private val items: List<SymptomItem>,
) : RecyclerView.Adapter<ResultsAdapter.Holder>() {
    var footerDate: Long = 0
    var footerText: String = ""

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The footer row comes and goes with footerText: 3 items give 3 rows, or 4 once footerText is
     * non-empty.
     */
    override fun getItemCount() = items.size + if (footerText.isEmpty()) 0 else 1

    override fun getItemViewType(position: Int) =
        if (position < items.size) R.layout.item_result_history else R.layout.item_result_history_footer

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    /** A POSITIVE category shows in the alert colour, any other in the plain one. */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        if (position == items.size) {
            view.findViewById<TextView>(R.id.resultFooter).text = footerText
            return
        }
        val item = items[position]
        val names = view.resources.getStringArray(R.array.result_patch_names)
        // Patch names are picked by the parameter's ordinal, so the string array must follow the
        // enum's order, and a null parameter leaves the name blank.
        view.findViewById<TextView>(R.id.resultName).text = item.parameter?.let { names[it.ordinal] }.orEmpty()
        view.findViewById<TextView>(R.id.resultValue).text = item.value
        val color = if (item.category == SymptomItem.SymptomCategory.POSITIVE) R.color.chat_result_alert else R.color.chat_result_normal
        view.findViewById<TextView>(R.id.resultCategory).apply {
            // The label is the enum constant's name, not a localized string.
            text = item.category.name
            setTextColor(ContextCompat.getColor(context, color))
        }
    }
}
