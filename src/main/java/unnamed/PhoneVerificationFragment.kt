/*
 * Handles the phone number step. PhoneInputView reports a valid number, and the fragment asks the
 * parent SignInFragment's auth to send a code. On failure it shows the error text; otherwise it
 * moves the parent on to the code step. The parent holds the shared sign-in state (auth,
 * receivedCode), so this fragment works only as a child of SignInFragment. Views are looked up in
 * onViewCreated, which must run before any input event arrives.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.phone.SmsRetriever
import io.healthy.dip.R
import io.healthy.dip.authentication.AuthRepository.VoidResult
import io.healthy.dip.authentication.SignInFragment
import io.healthy.dip.authentication.signInErrorMessage
import io.healthy.dip.view.PhoneInputView
import kotlinx.coroutines.launch

/**
 * The phone number step of the sign-in: a valid number is sent a code by SMS, and the code step
 * follows. Its back button (ClickRouter tag 4) takes the sign-in one step back.
 */
open class PhoneVerificationFragment : Fragment(R.layout.fragment_phone_verification), PhoneInputView.EventsListener {
    class ViewModel(@JvmField val analytics: Analytics)

    open fun getViewModel() = ViewModel(AppContainer.component.analytics)

    /**
     * Read on each use; it throws ClassCastException when the parent is not a SignInFragment.
     */
    private val signIn get() = parentFragment as SignInFragment
    private lateinit var errorTv: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.buttonBack).setOnClickListener(ClickRouter(this))
        view.findViewById<PhoneInputView>(R.id.phoneInput).setEventsListener(this)
        errorTv = view.findViewById(R.id.signInError)
    }

    override fun onValidPhoneNumber(phoneNumber: String) {
        // Drops any code from an earlier request before a new one is sent.
        signIn.receivedCode = null
        // The SMS Retriever hands on the SMS that arrives in the next minutes.
        SmsRetriever.getClient(requireContext()).startSmsRetriever()
        // Tied to the view's lifecycle, so the request is cancelled if the view is destroyed while
        // it runs, and errorTv is not touched after the view is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = signIn.auth.sendPincode(phoneNumber)) {
                is VoidResult.Failure -> {
                    // The error's enum name picks the message text.
                    errorTv.setText(signInErrorMessage(result.error.name))
                    errorTv.visibility = View.VISIBLE
                }
                else -> signIn.showCodeStep(phoneNumber)
            }
        }
    }

    override fun onReset() {
        errorTv.visibility = View.INVISIBLE
    }

    override fun onInvalid() = Unit

    override fun onFocusLost() = Unit

    override fun onDone() = Unit
}
