/*
 * Two fragments share the sign-in. SignInFragment owns the repository, the entered phone number,
 * the last SMS code and the navigation, and its child CodeVerificationFragment reads them through
 * parentFragment. The phone step calls showCodeStep, the code step calls onSignedIn once the nonce
 * has led to a session, and a RESULT_OK from the date-of-birth screen opens the lobby. Errors from
 * all three result enums reach signInErrorMessage by enum name.
 */
package io.healthy.dip.authentication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.phone.SmsRetriever
import io.healthy.dip.R
import io.healthy.dip.authentication.AuthRepository.LoginError
import io.healthy.dip.authentication.AuthRepository.LoginResult
import io.healthy.dip.authentication.AuthRepository.PinResult
import io.healthy.dip.authentication.AuthRepository.RegistrationResult
import io.healthy.dip.dob.DobActivity
import io.healthy.dip.lobby_container.LobbyContainerFragment
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.receivers.SmsBroadcastReceiver
import io.healthy.dip.view.CodeInputView
import kotlinx.coroutines.launch
import unnamed.AppContainer
import unnamed.ParentNavigator
import unnamed.PhoneVerificationFragment
import unnamed.TextChangeListener

/**
 * The sign-in, in two steps: the phone step sends a code by SMS, the code step turns the code into
 * a session. The SMS Retriever's broadcast fills the code in. Once signed in, the date of birth is
 * confirmed (DobActivity), and the lobby follows.
 */
class SignInFragment : Fragment(R.layout.fragment_container), ParentNavigator {
    /**
     * Fetched when the fragment is constructed, so the app container must be ready by then.
     */
    val auth: AuthRepository = AppContainer.component.userRepository
    /**
     * Empty until showCodeStep sets it.
     */
    var phoneNumber = ""

    /** The code of the last SMS, which may come before the code step shows. */
    var receivedCode: String? = null

    private val smsReceiver = SmsBroadcastReceiver().apply {
        // Keeps the code for a code step that is not shown yet, and fills the current code step if
        // it is showing.
        onCodeReceived = { code ->
            receivedCode = code
            (childFragmentManager.findFragmentById(R.id.fl_fragment_container) as? CodeVerificationFragment)?.fill(code)
        }
    }

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires. A
     * cancelled date-of-birth screen leaves the user on the code step.
     */
    private val dateOfBirth = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The host activity must be OpeningActivity for this cast to hold.
        if (it.resultCode == Activity.RESULT_OK) (requireActivity() as OpeningActivity).showFragment(LobbyContainerFragment())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // First creation only; after a recreation the child fragment manager restores the current
        // step and its back stack.
        if (savedInstanceState == null) {
            childFragmentManager.commit { replace(R.id.fl_fragment_container, PhoneVerificationFragment()) }
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // From Android 13 a runtime receiver must declare whether it is exported. It is exported
        // so that Play services can deliver the broadcast, and SEND_PERMISSION limits senders to
        // holders of that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            requireContext().registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }
    }

    override fun onStop() {
        // Paired with the registration in onStart, so codes arrive only while the fragment is
        // started; a broadcast sent while it is stopped is not received.
        requireContext().unregisterReceiver(smsReceiver)
        super.onStop()
    }

    fun showCodeStep(phoneNumber: String) {
        // Stored before the step is shown, because the code step reads the number from here when
        // it verifies.
        this.phoneNumber = phoneNumber
        childFragmentManager.commit {
            replace(R.id.fl_fragment_container, CodeVerificationFragment())
            // Added to the back stack so that goBack can pop back to the phone step.
            addToBackStack(null)
        }
    }

    /** From the code step back to the phone step; from the phone step, as the opening's back. */
    override fun goBack() {
        // For example, on the code step the back stack holds one entry, so back pops it; on the
        // phone step it holds none, so the activity handles back.
        if (childFragmentManager.backStackEntryCount > 0) childFragmentManager.popBackStack() else requireActivity().onBackPressed()
    }

    fun onSignedIn() = dateOfBirth.launch(Intent(requireContext(), DobActivity::class.java))
}

/**
 * The code step of the sign-in: a complete code, typed or from the SMS, is checked; the nonce it
 * gives signs the patient in, or registers them when the server has no patient for the number.
 */
class CodeVerificationFragment : Fragment(R.layout.fragment_code_verification) {
    /**
     * Valid only while this fragment is attached as a child of SignInFragment.
     */
    private val signIn get() = parentFragment as SignInFragment
    private lateinit var codeInput: CodeInputView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.buttonBack).setOnClickListener { signIn.goBack() }
        codeInput = view.findViewById(R.id.codeInput)
        // Verification starts only when the code is complete, whether it was typed or filled in
        // from the SMS.
        codeInput.textListener = TextChangeListener { code, isComplete -> if (isComplete) verify(code) }
        // A code that arrived before this step appeared is filled in at once, which can complete
        // the input and start verification.
        signIn.receivedCode?.let { fill(it) }
    }

    fun fill(code: String) {
        codeInput.code = code
    }

    /**
     * Runs in the view's lifecycle scope, so leaving the view cancels a verification in flight.
     */
    private fun verify(code: String) = viewLifecycleOwner.lifecycleScope.launch {
        val phone = signIn.phoneNumber
        // A failure at any step ends the chain with its enum name, and success at the last step
        // gives null. For example, a wrong code gives INVALID_PINCODE; PATIENT_CREATION_REQUIRED
        // leads to registerPatient, whose success also gives null.
        val error = when (val pin = signIn.auth.requestNonce(phone, code)) {
            is PinResult.Success -> when (val login = signIn.auth.authenticate(phone, pin.nonce)) {
                is LoginResult.Failure -> if (login.error == LoginError.PATIENT_CREATION_REQUIRED) {
                    (signIn.auth.registerPatient(phone, pin.nonce) as? RegistrationResult.Failure)?.error?.name
                } else {
                    login.error.name
                }
                else -> null
            }
            else -> (pin as PinResult.Failure).error.name
        }
        // A null error means that authenticate or registerPatient succeeded.
        if (error == null) {
            signIn.onSignedIn()
        } else {
            codeInput.setErrorMessage(getString(signInErrorMessage(error)))
            // The error text is hidden until the first failure, so it is made visible here.
            codeInput.tvError.visibility = View.VISIBLE
        }
    }
}

/**
 * The message for an error of AuthRepository's results, by its name, which the error enums share.
 */
fun signInErrorMessage(error: String) = when (error) {
    "INVALID_PINCODE" -> R.string.sign_in_invalid_code
    "NONCE_ERROR", "NONCE_EXPIRED" -> R.string.sign_in_code_expired
    "CONFLICT_MORE_THAN_ONE_PATIENT_EXISTS" -> R.string.sign_in_more_than_one_patient
    "PHONE_UNREGISTERED" -> R.string.sign_in_phone_unregistered
    "INVITE_CODE_VALIDATION_REQUIRED" -> R.string.sign_in_invite_code_required
    "NO_NETWORK_CONNECTION" -> R.string.sign_in_no_network
    "UNKNOWN_NETWORK_ERROR" -> R.string.sign_in_network_error
    else -> R.string.sign_in_server_error
}
