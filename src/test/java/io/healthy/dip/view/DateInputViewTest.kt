/*
 * Checks DateInputView's picker flow. The hint and error text come from attributes. Tapping the
 * field hides the error and opens a DatePickerDialog, and confirming a date reports it through
 * EventsListener and shows it formatted by AppUtils.formatDate. A second tap must reopen the
 * picker on the chosen date, with the latest day capped at the current time and the earliest day
 * at the view's minimumDate.
 */
package io.healthy.dip.view

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import io.healthy.dip.R
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppUtils

@RunWith(RobolectricTestRunner::class)
class DateInputViewTest {
    @Test
    fun pickedDateIsReportedAndNoFutureDayIsOffered() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.hint, "Date of birth")
                .addAttribute(R.attr.dateErrorMessage, "Enter your date of birth")
                .build()
        val view = DateInputView(activity, attrs)
        activity.setContentView(view)
        val selected = mutableListOf<Date>()
        // Only selections are recorded; clearing is ignored because no test step clears the date.
        view.setEventsListener(object : DateInputView.EventsListener {
            override fun onDateSelected(date: Date) { selected += date }
            override fun onDateCleared() = Unit
        })
        assertEquals("Date of birth", view.dateEt.hint.toString())
        assertEquals("Enter your date of birth", view.errorMessageTv.text.toString())

        // A tap hides the error and opens the picker on 1 January 1980.
        view.dateEt.performClick()
        assertEquals(View.INVISIBLE, view.errorMessageTv.visibility)
        var dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(1980, dialog.datePicker.year)
        dialog.updateDate(1990, Calendar.MAY, 17)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button's result goes through the main looper, so the looper is drained
        // before the listener's list is read.
        shadowOf(Looper.getMainLooper()).idle()
        // GregorianCalendar gives midnight local time, so the view must report exactly that Date
        // and not one carrying the time of day.
        val picked = GregorianCalendar(1990, Calendar.MAY, 17).time
        assertEquals(listOf(picked), selected)
        assertEquals(AppUtils.formatDate(picked, activity), view.dateEt.text.toString())

        // The picker opens on the date set, and offers no day after now nor before the minimum.
        val before = System.currentTimeMillis()
        view.dateEt.performClick()
        dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(1990, dialog.datePicker.year)
        // maxDate is taken from the clock when the picker opens, so it must fall between the times
        // read just before and just after the tap.
        assertTrue(dialog.datePicker.maxDate in before..System.currentTimeMillis())
        assertEquals(view.minimumDate.time, dialog.datePicker.minDate)
    }
}
