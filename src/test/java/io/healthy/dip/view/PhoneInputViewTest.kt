/*
 * Exercises PhoneInputView, which has a prefix field for the calling code and a suffix field for
 * the national number. Every listener callback is recorded by name in events. JUnit builds a new
 * instance per test, so each test gets a fresh view and an empty list. Send stays disabled for a
 * partial number. Finishing the input reports done, then reset, then either the full number with a
 * plus sign or invalid.
 */
package io.healthy.dip.view

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import io.healthy.dip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneInputViewTest {
    private val events = mutableListOf<String>()
    private val view = PhoneInputView(Robolectric.buildActivity(Activity::class.java).setup().get(), null).apply {
        setEventsListener(object : PhoneInputView.EventsListener {
            override fun onValidPhoneNumber(phoneNumber: String) { events += "valid $phoneNumber" }
            override fun onInvalid() { events += "invalid" }
            override fun onReset() { events += "reset" }
            override fun onFocusLost() { events += "focus lost" }
            override fun onDone() { events += "done" }
        })
    }
    private val prefix = view.findViewById<EditText>(R.id.phoneNumberPrefixEt)
    private val suffix = view.findViewById<EditText>(R.id.phoneNumberSuffixEt)
    private val send = view.findViewById<View>(R.id.buttonSend)

    /**
     * Appends one character at a time, so each keystroke passes through the field's watchers as
     * typing would.
     */
    private fun type(digits: String) = digits.forEach { suffix.text.append(it) }

    @Test
    fun validNumberWithTheRegionPrefixIsReportedWithoutItsLeadingZero() {
        // No SIM country: the region is GB, its calling code fills the prefix and the hint is a
        // GB mobile number's national part.
        assertEquals("44", prefix.text.toString())
        assertEquals("7400123456", suffix.hint.toString())

        type("07400")
        assertFalse(send.isEnabled)
        type("123456")
        assertTrue(send.isEnabled)

        suffix.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The leading 0 of 07400123456 is dropped, so with prefix 44 the number is reported as
        // +447400123456, after done and reset.
        assertEquals(listOf("done", "reset", "valid +447400123456"), events)
    }

    @Test
    fun invalidNumberIsRefusedAndShownAsAnError() {
        // Text with a plus sign and a space is refused outright, which leaves the suffix empty.
        suffix.text.append("+44 7700")
        assertEquals("", suffix.text.toString())

        type("999999999")
        // Tapping send gives the same done and reset as the editor's done action, here ending in
        // invalid. It also shows the error message and sets the divider to the asserted colour.
        send.performClick()

        assertEquals(listOf("done", "reset", "invalid"), events)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.phoneNumberErrorTv).visibility)
        val divider = view.findViewById<View>(R.id.phoneNumberPrefixDivider).background as ColorDrawable
        assertEquals(0xFFC62828.toInt(), divider.color)
    }
}
