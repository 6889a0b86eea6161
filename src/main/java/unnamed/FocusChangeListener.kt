/*
 * Clears the code input's error on every focus change, the same whether focus is gained or lost.
 */
package unnamed

import android.view.View
import io.healthy.dip.view.CodeInputView

/**
 * A focus change clears the error and switches the hint between active and inactive.
 */
class FocusChangeListener(private val view: CodeInputView) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        view.resetError()
    }
}
