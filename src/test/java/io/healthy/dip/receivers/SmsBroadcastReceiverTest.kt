/*
 * Feeds SmsBroadcastReceiver intents shaped like the SMS Retriever API's SMS_RETRIEVED broadcast,
 * each carrying a Status and an optional message. The test records every code the receiver passes
 * to its onCodeReceived callback. Only a successful retrieval whose message holds exactly six
 * digits hands on a code.
 */
package io.healthy.dip.receivers

import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsBroadcastReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val codes = mutableListOf<String>()
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh receiver and code
     * list, and no codes carry over between tests.
     */
    private val receiver = SmsBroadcastReceiver().apply { onCodeReceived = { codes += it } }

    /**
     * With no message, the message extra is still put, with a null value, as for a timeout.
     */
    private fun retrieved(status: Int, message: String? = null) = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)

    @Test
    fun theSixDigitCodeIsHandedOn() {
        receiver.onReceive(context, retrieved(CommonStatusCodes.SUCCESS, "<#> Your code is 123456. abcDEF12345"))
        assertEquals(listOf("123456"), codes)
    }

    @Test
    fun timeoutAndMessagesWithoutACodeHandNothingOn() {
        receiver.onReceive(context, retrieved(CommonStatusCodes.TIMEOUT))
        // Five digits and seven digits are both refused, so the code must be exactly six digits
        // long and not the first six of a longer run.
        receiver.onReceive(context, retrieved(CommonStatusCodes.SUCCESS, "Your code is 12345"))
        receiver.onReceive(context, retrieved(CommonStatusCodes.SUCCESS, "Your code is 1234567"))
        assertEquals(emptyList<String>(), codes)
    }
}
