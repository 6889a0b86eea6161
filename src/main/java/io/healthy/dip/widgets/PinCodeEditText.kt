/*
 * Draws the code itself: super.onDraw runs only for an empty field, and otherwise each character
 * is centred in its own cell above a line. The active cell follows the text length.
 * onSelectionChanged keeps the caret at the end, so new digits always append. Changing maxLength
 * redraws the cells.
 */
package io.healthy.dip.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A code field drawn as maxLength cells, one digit each, with a line under every cell. While the
 * field has focus, the line of the next cell to fill is drawn in the text colour and the others in
 * the hint colour. The caret stays at the end, so digits fill the cells in order. An empty field
 * shows its hint.
 */
class PinCodeEditText @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * This property only sets how many cells are drawn and does not limit the text typed; the
     * setter invalidates so the new count shows at once.
     */
    var maxLength: Int = DEFAULT_MAX_LENGTH
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Line thickness of 2 dp, turned into pixels by the screen density.
     */
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * resources.displayMetrics.density }

    init {
        // The caret and the background are removed because the cell lines drawn in onDraw replace
        // both.
        isCursorVisible = false
        background = null
    }

    /**
     * Any selection snaps back to the end; setSelection calls this method again with both ends at
     * the length, and that call then reaches super.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        val end = text?.length ?: 0
        if (selStart != end || selEnd != end) {
            setSelection(end)
        } else {
            super.onSelectionChanged(selStart, selEnd)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val code = text?.toString().orEmpty()
        // super draws only when the field is empty, which shows the hint; otherwise the characters
        // are drawn per cell below.
        if (code.isEmpty()) super.onDraw(canvas)
        // At least one cell, so a maxLength of zero or less cannot cause a division by zero.
        val cells = maxLength.coerceAtLeast(1)
        // Example: a 600 px width with no padding and 6 cells gives 100 px cells and a 12.5 px
        // gap, so each line runs from 12.5 to 87.5 px within its cell.
        val cellWidth = (width - paddingLeft - paddingRight).toFloat() / cells
        val gap = cellWidth / 8
        val lineY = height - paddingBottom - linePaint.strokeWidth
        // With 3 of 6 digits entered, cell 3 (the fourth) is active; a full code keeps the last
        // cell active; -1 marks no cell while the field lacks focus.
        val activeCell = if (hasFocus()) minOf(code.length, cells - 1) else -1
        paint.color = currentTextColor
        for (i in 0 until cells) {
            val left = paddingLeft + i * cellWidth
            linePaint.color = if (i == activeCell) currentTextColor else currentHintTextColor
            canvas.drawLine(left + gap, lineY, left + cellWidth - gap, lineY, linePaint)
            // Characters beyond the cell count are not drawn.
            if (i < code.length) {
                val x = left + (cellWidth - paint.measureText(code, i, i + 1)) / 2
                canvas.drawText(code, i, i + 1, x, baseline.toFloat(), paint)
            }
        }
    }

    companion object {
        const val DEFAULT_MAX_LENGTH = 6
    }
}
