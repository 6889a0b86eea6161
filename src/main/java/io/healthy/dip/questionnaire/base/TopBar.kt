/*
 * Header bar for questionnaire screens. It inflates top_bar into itself, exposes the progress bar
 * and the back button, and sends back-button clicks to a ClickRouter built around this view.
 * Callers set the maximum first, then each step's progress, and setProgress switches the back
 * button between a close icon and a labelled arrow.
 */
package io.healthy.dip.questionnaire.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import io.healthy.dip.R
import io.healthy.shared.views.StyledTextView
import unnamed.ClickRouter

class TopBar : ConstraintLayout {
    lateinit var topProgressBar: ProgressBar
    lateinit var topBackBtn: StyledTextView
    var onBack: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, DEFAULT_STYLE_ATTR)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addView(LayoutInflater.from(context).inflate(R.layout.top_bar, this, false))
        topBackBtn = this.findViewById<StyledTextView>(R.id.topBackBtn)
        topProgressBar = this.findViewById<ProgressBar>(R.id.topProgressBar)
        topBackBtn.setOnClickListener(ClickRouter(this))
    }

    fun setMaxProgress(maxProgress: Int) {
        topProgressBar.max = maxProgress

        // With a maximum of 0 or 1 the bar is hidden, as for a one-question flow; this branch only
        // ever sets GONE.
        if (maxProgress <= 1) {
            topProgressBar.visibility = View.GONE
        }

    }

    fun setProgress(progress: Int) {
        topProgressBar.progress = progress

        // Steps 0 and 1 show the close icon with no text. Step 2 and later show the go-back label
        // with the left arrow.
        if (progress <= 1) {
            updateBackButton(null, R.drawable.close_icon)
        } else {
            updateBackButton(context.getString(R.string.bubble_button_go_back), R.drawable.leftarrow)
        }
    }

    fun updateBackButton(text: String?, @DrawableRes icon: Int) {
        topBackBtn.text = text
        // An icon of -1 means no icon: all four compound drawables are cleared, leaving text only.
        if (icon == -1) {
            topBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            topBackBtn.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        }
    }

    companion object {
        const val DEFAULT_STYLE_ATTR = 0
    }

}
