/*
 * Builds CodeInputView from attributes with a four-digit limit and a custom error text, then types
 * into its edit field one character at a time. Each edit reaches textListener as the text so far,
 * paired with whether it has reached maxCodeLength. Three digits report ("123", false) and the
 * fourth reports ("1234", true).
 */
package io.healthy.dip.view

import android.app.Activity
import android.view.View
import io.healthy.dip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.TextChangeListener

@RunWith(RobolectricTestRunner::class)
class CodeInputViewTest {
    @Test
    fun codeTypedDigitByDigitIsReportedCompleteOnlyWithAllItsDigits() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxCodeLength, "4")
                .addAttribute(R.attr.codeErrorMessage, "Wrong code")
                .build()
        val view = CodeInputView(activity, attrs)
        activity.setContentView(view)
        val reports = mutableListOf<Pair<String, Boolean>>()
        // Every report is kept so the test can read the last one after each keystroke.
        view.textListener = TextChangeListener { code, isComplete -> reports += code to isComplete }
        assertEquals("Wrong code", view.tvError.text.toString())

        view.etCodeInput.requestFocus()
        assertEquals(activity.getString(R.string.pinNumHint), view.etCodeInput.hint.toString())

        "123".forEach { view.etCodeInput.text!!.append(it) }
        assertEquals("123" to false, reports.last())
        // While the code is incomplete the error stays INVISIBLE, which keeps its layout space.
        assertEquals(View.INVISIBLE, view.tvError.visibility)

        "45".forEach { view.etCodeInput.text!!.append(it) }
        // Five characters were typed, but both the last report and code stop at the four-digit
        // limit.
        assertEquals("1234" to true, reports.last())
        assertEquals("1234", view.code)
    }
}
