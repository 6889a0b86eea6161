/*
 * Builds a phone number entry from two digit-only fields, a calling code prefix and the national
 * number, and reports results through EventsListener. The constructor inflates the layout, fills
 * the prefix from the SIM's country (falling back to region "GB") and wires the listeners. Edits
 * in either field refresh the example-number hint and the send button, while clicks and focus
 * changes clear any error styling. Tapping send, or the keyboard's done action on the number
 * field, calls onDone and then validateAndSubmit. That checks the number with libphonenumber and
 * either hands the "+"-prefixed full number to the listener or shows the error state.
 */
package io.healthy.dip.view

import android.content.Context
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.text.Spanned
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.addTextChangedListener
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.healthy.dip.R
import io.healthy.shared.views.StyledTextView
import java.util.Locale
import unnamed.AppLog
import unnamed.ViewEffects
import unnamed.ViewStyler

class PhoneInputView : FrameLayout {

    /**
     * Every callback goes through ?., so without a listener the view still validates and restyles
     * itself but reports nothing.
     */
    private var listener: EventsListener? = null

    /**
     * Both fields are looked up lazily and typed nullable, so each use goes through ?. and a
     * layout without one of these ids simply skips that field's behaviour.
     */
    private val phoneNumberSuffixEt: AppCompatEditText? by lazy { findViewById<AppCompatEditText>(R.id.phoneNumberSuffixEt) }

    private val phoneNumberPrefixEt: AppCompatEditText? by lazy { findViewById<AppCompatEditText>(R.id.phoneNumberPrefixEt) }

    /**
     * Public and replaceable; validation and the hint use this instance, while the constructor's
     * region lookup calls PhoneNumberUtil.getInstance() directly.
     */
    var phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    private lateinit var telephonyManager: TelephonyManager

    private lateinit var phoneNumberPrefixDivider: View
    private lateinit var phoneNumberErrorTv: StyledTextView
    private lateinit var backgroundView: View
    private lateinit var buttonSend: AppCompatImageView

    /**
     * A getter, so each access builds a new filter and the two fields get separate instances.
     */
    private val onlyDigitsFilter: InputFilter
        get() = DigitsOnlyFilter()

    /**
     * Reads and writes the number field's text directly; null only when that field is absent.
     */
    private var phoneNumber: String?
        get() = phoneNumberSuffixEt?.text?.toString()
        set(value) {
            phoneNumberSuffixEt?.setText(value)
        }

    private var prefixPhoneCode: String?
        get() = phoneNumberPrefixEt?.text?.toString()
        set(value) {
            phoneNumberPrefixEt?.setText(value)
        }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.view_phone_input, this)

        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        phoneNumberPrefixDivider = findViewById(R.id.phoneNumberPrefixDivider)
        phoneNumberErrorTv = findViewById(R.id.phoneNumberErrorTv)
        backgroundView = findViewById(R.id.backgroundView)
        buttonSend = findViewById(R.id.buttonSend)

        // The digit filter is appended after whatever filters the layout already set, so those
        // keep applying.
        phoneNumberPrefixEt?.let { editText ->
            val filters = editText.filters.clone()
            editText.filters = filters + arrayOf<InputFilter>(onlyDigitsFilter)
        }

        phoneNumberSuffixEt?.let { editText ->
            val filters = editText.filters.clone()
            editText.filters = filters + arrayOf<InputFilter>(onlyDigitsFilter)
        }
        // The SIM gives a lower-case ISO country code such as "gb", and libphonenumber expects
        // upper-case region codes; with no SIM country the fallback is "GB".
        val regionCode =
                if (telephonyManager.simCountryIso.isNotEmpty()) {
                    telephonyManager.simCountryIso.uppercase(Locale.getDefault())
                } else {
                    "GB"
                }
        val regionPhoneNumberUtil = PhoneNumberUtil.getInstance()
        // An unknown region is logged by libphonenumber and gives 0. The prefix then shows "0",
        // which counts as non-empty for the send button.
        val countryCode = regionPhoneNumberUtil.getCountryCodeForRegion(regionCode)
        // Set before any text watcher is attached, so neither the leading-zero rule nor the hint
        // and button updates run here, which is why both are called explicitly below.
        prefixPhoneCode = countryCode.toString()
        AppLog.info("getCountryCodeForRegion $countryCode")

        updateHintNumber()

        // Listeners
        buttonSend.setOnClickListener {
            // onDone fires before validation, so the listener gets it ahead of onReset and the
            // result callback.
            listener?.onDone()
            validateAndSubmit()
        }
        phoneNumberPrefixEt?.let { editText ->
            editText.setOnClickListener {
                refreshViewState(this)
            }
            // Losing focus is reported before the styling refresh; in both cases the background
            // follows whether either field still has focus.
            editText.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    listener?.onFocusLost()
                }

                refreshViewState(this)
            }
            // When the caret is at the start and the code begins with "0", the whole prefix is
            // cleared. Clearing re-enters this listener, but empty text no longer starts with "0",
            // so it stops there.
            editText.addTextChangedListener(
                    onTextChanged = { _, _, _, _ ->
                        if ((editText.selectionStart == 0 || editText.selectionEnd == 0)
                                && editText.text?.startsWith("0") == true
                        ) {
                            editText.setText("")
                        }
                        updateHintNumber()
                        updateSendButton()
                    }
            )
        }
        phoneNumberSuffixEt?.let { editText ->
            editText.setOnClickListener {
                refreshViewState(this)
            }
            // The done action behaves like tapping send; other actions return false and keep their
            // default handling.
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    buttonSend.performClick()
                    true
                } else {
                    false
                }
            }
            editText.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    listener?.onFocusLost()
                }
                refreshViewState(this)
            }
            editText.addTextChangedListener(
                    onTextChanged = { _, _, _, _ ->
                        updateHintNumber()
                        updateSendButton()
                    }
            )
        }

        updateSendButton()
    }

    /**
     * Calls onReset first, then exactly one of onValidPhoneNumber or onInvalid.
     */
    fun validateAndSubmit() {
        listener?.onReset()

        // An empty prefix or suffix is invalid without parsing. A parse failure is logged and also
        // treated as invalid; a prefix too long for a number is code 0, which no region has.
        val isValid = if (!prefixPhoneCode.isNullOrEmpty()) {
            try {
                // Copied to locals so the null checks smart-cast; each property read goes back to
                // the field's text.
                val prefixPhoneCode = prefixPhoneCode
                val phoneNumber = phoneNumber

                if (prefixPhoneCode.isNullOrEmpty() || phoneNumber.isNullOrEmpty()) {
                    false
                } else {
                    // Calling code to region, e.g. "44" gives "GB"; the number is then parsed as a
                    // number of that region and checked against its numbering rules.
                    val regionCode = phoneNumberUtil.getRegionCodeForCountryCode(prefixPhoneCode.toIntOrNull() ?: 0)
                    val phoneNumberParsed = phoneNumberUtil.parse(phoneNumber, regionCode)
                    phoneNumberUtil.isValidNumber(phoneNumberParsed)
                }
            } catch (e: NumberParseException) {
                AppLog.error("prefix phone number parse exception - Log in failed", error = e)
                false
            }
        } else {
            false
        }

        if (isValid) {
            // A valid result means both texts were non-empty, so getFullPhoneNumber cannot return
            // null here.
            val fullPhoneNumber = checkNotNull(getFullPhoneNumber())
            listener?.onValidPhoneNumber(fullPhoneNumber)
        } else {
            listener?.onInvalid()
            // The error look is applied between the two ViewEffects calls; refreshViewState undoes
            // it on the next click or focus change in either field.
            ViewEffects.beforeErrorShown(this)
            ViewStyler.applyStyle(backgroundView, R.style.Highlight_ErrorColor)
            ViewStyler.applyStyle(phoneNumberPrefixDivider, R.style.Highlight_ErrorLine)
            phoneNumberErrorTv.visibility = View.VISIBLE

            ViewEffects.afterErrorShown(this)
        }
    }

    /**
     * Joins "+", the calling code and the number without leading zeros, e.g. prefix "44" and
     * number "07123456789" give "+447123456789". Returns null only when a field's text is
     * unavailable; it does not validate.
     */
    fun getFullPhoneNumber(): String? {
        val prefixPhoneCode = prefixPhoneCode ?: return null
        val phoneNumber = phoneNumber ?: return null

        return "+" + prefixPhoneCode + phoneNumber.trimStart('0')
    }

    fun updateBackground(isFocused: Boolean) {
        ViewStyler.applyStyle(backgroundView, if (isFocused) R.style.Highlight_Focussed else R.style.Highlight_Idle)
    }

    /**
     * With no prefix text nothing changes; a blank or non-numeric prefix empties the hint.
     * Otherwise the hint is the region's example mobile national number, which as a long has no
     * leading zero.
     */
    fun updateHintNumber() {
        val prefixPhoneCode = prefixPhoneCode ?: return
        phoneNumberSuffixEt?.let { editText ->
            val phoneNumberExample = when {
                prefixPhoneCode.isBlank() || prefixPhoneCode.toIntOrNull() == null -> {
                    ""
                }
                else -> {
                    val regionCode = phoneNumberUtil.getRegionCodeForCountryCode(prefixPhoneCode.toIntOrNull() ?: 0)
                    // Example mobile number of the region, shown as the input hint. An unknown
                    // region, or one without an example, gives null (libphonenumber logs why).
                    val exampleNumber = phoneNumberUtil.getExampleNumberForType(regionCode, PhoneNumberUtil.PhoneNumberType.MOBILE)
                    exampleNumber?.nationalNumber?.toString()
                }
            }
            editText.hint = phoneNumberExample
        }
    }

    /**
     * Enables send by length only: at least 9 digits in the number field and a non-empty prefix,
     * so 8 digits keep it disabled. Real validity is checked only when send is used.
     */
    fun updateSendButton() {
        val isEnabled = (phoneNumber?.length ?: 0) >= 9 && !prefixPhoneCode.isNullOrEmpty()
        buttonSend.isEnabled = isEnabled
    }

    interface EventsListener {
        fun onValidPhoneNumber(phoneNumber: String)
        fun onInvalid()
        fun onReset()
        fun onFocusLost()
        fun onDone()
    }

    fun setEventsListener(listener: EventsListener) {
        this.listener = listener
    }

    /**
     * Rejects a whole insertion if any inserted character is not a digit, e.g. pasting "12a3"
     * inserts nothing; null keeps the input as typed. Deletions have an empty source range and
     * always pass.
     */
    private class DigitsOnlyFilter : InputFilter {
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            for (i in start until end) {
                if (!Character.isDigit(source[i])) {
                    return ""
                }
            }
            return null
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /**
         * Background follows whether either field has focus, the divider returns to its default
         * line and the error text becomes INVISIBLE, keeping its space in the layout. Does nothing
         * when either field is absent.
         */
        private fun refreshViewState(phoneInputView: PhoneInputView) {
            if (phoneInputView.phoneNumberSuffixEt == null || phoneInputView.phoneNumberPrefixEt == null) {
                return
            }
            phoneInputView.updateBackground(
                    phoneInputView.phoneNumberSuffixEt!!.hasFocus() ||
                            phoneInputView.phoneNumberPrefixEt!!.hasFocus()
            )
            ViewStyler.applyStyle(phoneInputView.phoneNumberPrefixDivider, R.style.Highlight_DefaultLine)
            phoneInputView.phoneNumberErrorTv.visibility = View.INVISIBLE
        }
    }
}
