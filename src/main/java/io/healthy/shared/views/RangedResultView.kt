/*
 * Inflates the name, value, level and info views. setResult fills the texts and colours the level,
 * and a tap on the info view calls whatever listener is set at that moment.
 */
package io.healthy.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import io.healthy.dip.R

/** A result: its name, value and level, with an info mark that calls infoClickListener. */
class RangedResultView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Can be set only through setInfoClickListener; until then it is null and taps do nothing.
     */
    var infoClickListener: (() -> Unit)? = null
        private set
    private val nameView: StyledTextView
    private val valueView: StyledTextView
    private val levelView: StyledTextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_ranged_result, this, true)
        nameView = findViewById(R.id.rangedResultName)
        valueView = findViewById(R.id.rangedResultValue)
        levelView = findViewById(R.id.rangedResultLevel)
        // The listener is looked up on each tap, so it can be set after construction.
        findViewById<StyledTextView>(R.id.rangedResultInfo).setOnClickListener { infoClickListener?.invoke() }
    }

    fun setInfoClickListener(callback: () -> Unit) {
        infoClickListener = callback
    }

    /** A POSITIVE level shows in the alert colour, any other in the plain one. */
    fun setResult(name: String, value: String, level: String) {
        nameView.text = name
        valueView.text = value
        levelView.text = level
        // The match is exact and case-sensitive: "POSITIVE" gets chat_result_alert, while
        // "positive" or "NEGATIVE" get chat_result_normal.
        val color = if (level == "POSITIVE") R.color.chat_result_alert else R.color.chat_result_normal
        levelView.setTextColor(ContextCompat.getColor(context, color))
    }
}
