package backend

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.robolectric.RuntimeEnvironment

/**
 * A STAND-IN FOR THE PHONE, which the app's host (Robolectric) is not: an SMS that the backend
 * stand-in sends arrives as the phone's SMS Retriever (Google Play services) hands it on, an
 * SMS_RETRIEVED broadcast with a SUCCESS status and the message, sent on the main thread with the
 * permission that the SMS Retriever's sender holds. An SMS arrives some seconds after it is sent.
 */
object Phone {
    private const val SMS_DELAY_MILLIS = 5000L

    fun receiveSms(message: String) {
        val app = RuntimeEnvironment.getApplication()
        Handler(Looper.getMainLooper()).postDelayed({
            val retrieved = Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
            // Delivers any text, unlike SMS Retriever, which passes on only messages carrying the
            // app's 11-character hash.
            app.sendBroadcast(retrieved, SmsRetriever.SEND_PERMISSION)
        }, SMS_DELAY_MILLIS)
    }
}
