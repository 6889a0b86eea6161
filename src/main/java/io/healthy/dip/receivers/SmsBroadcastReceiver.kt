/*
 * Listens for the SMS Retriever broadcast. On a successful status it takes the first six-digit
 * code out of the message and passes it to onCodeReceived. A timeout is only logged, and other
 * statuses are ignored.
 */
package io.healthy.dip.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.regex.Pattern
import unnamed.AppLog

class SmsBroadcastReceiver : BroadcastReceiver() {

    /**
     * A match needs whitespace before exactly six digits and a word boundary after them. "
     * 123456." yields " 123456", while " 1234567" and a code at the very start of the message do
     * not match.
     */
    val otpPattern: Pattern = Pattern.compile("\\s\\d{6}\\b")
    var onCodeReceived: ((String) -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent) {

        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {

            val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as Status?
            when(status?.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = intent.extras?.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String?
                    AppLog.debug("onReceive, message received")

                    val matcher = otpPattern.matcher(message)

                    if (matcher.find()) {
                        val foundOtp = matcher.group()
                        if (foundOtp != null) {
                            // trim strips the leading whitespace that the pattern included,
                            // leaving "123456".
                            val otp = foundOtp.trim()
                            AppLog.info("otp received")
                            onCodeReceived?.invoke(otp)
                        }
                    }
                }

                CommonStatusCodes.TIMEOUT -> {
                    AppLog.debug("onReceive: timeout")
                }
            }

        }
    }
}
