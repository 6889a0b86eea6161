/*
 * Gives view code scoped access to the attributes it was inflated with.
 */
package unnamed

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

/**
 * Reads the attributes a view was inflated with against one declare-styleable.
 */
class AttributeParser(private val attrs: AttributeSet) {

    /**
     * The TypedArray is recycled in finally, even when read throws, so read must copy what it
     * needs and must not keep or return the array.
     */
    fun <T> parse(context: Context, styleable: IntArray, read: (TypedArray) -> T): T {
        val values = context.obtainStyledAttributes(attrs, styleable)
        try {
            return read(values)
        } finally {
            values.recycle()
        }
    }
}
