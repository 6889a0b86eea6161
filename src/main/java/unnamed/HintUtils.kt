/*
 * Sets an edit text's hint from a string resource, as a static call for Java.
 */
package unnamed

import android.widget.EditText
import androidx.annotation.StringRes

object HintUtils {
    @JvmStatic
    fun setHint(editText: EditText, @StringRes hint: Int) {
        editText.setHint(hint)
    }
}
