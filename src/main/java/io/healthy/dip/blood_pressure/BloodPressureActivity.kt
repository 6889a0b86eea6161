/*
 * Collects three integer fields, revalidates them on every edit through BloodPressureValidator,
 * which reports to validationState, and posts the measurement to the server. The send button is
 * enabled only when the validator reports no error and all three fields parse as integers. It
 * stays disabled while a send is in flight.
 */
package io.healthy.dip.blood_pressure

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.urine.core.NetworkService
import kotlinx.coroutines.launch
import unnamed.AppContainer
import unnamed.BloodPressure
import unnamed.BloodPressureValidator
import unnamed.Server
import unnamed.ValidationState

/**
 * The user enters a blood pressure measurement (systolic, diastolic, pulse); it is checked as it is
 * typed (BloodPressureValidator) and sent to the server.
 */
class BloodPressureActivity : BaseSecuredActivity() {
    lateinit var systoleEt: AppCompatEditText
    lateinit var diastoleEt: AppCompatEditText
    lateinit var pulseEt: AppCompatEditText
    private lateinit var errorView: TextView
    private lateinit var sendButton: Button
    private lateinit var server: Server

    /**
     * The callback touches errorView and sendButton, so it must not run before onCreate has
     * assigned them.
     */
    val validationState = ValidationState { state ->
        errorView.text = state.error
        // For example, 120 and 80 with an empty pulse give a null measurement(), so the button
        // stays off even with no error.
        sendButton.isEnabled = state.error == null && measurement() != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, like the dependencies of the other screens.
        server = AppContainer.component.serverProvider.get()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blood_pressure)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        systoleEt = findViewById(R.id.systoleEt)
        diastoleEt = findViewById(R.id.diastoleEt)
        pulseEt = findViewById(R.id.pulseEt)
        errorView = findViewById(R.id.bloodPressureError)
        sendButton = findViewById(R.id.sendButton)

        val validator = BloodPressureValidator(this)
        // An edit in any of the three fields reruns the whole validation.
        listOf(systoleEt, diastoleEt, pulseEt).forEach { it.addTextChangedListener(afterTextChanged = { validator.provide() }) }
        sendButton.setOnClickListener { send() }
    }

    private fun measurement(): BloodPressure? {
        // toIntOrNull gives null for empty or non-numeric text and for values beyond the Int
        // range.
        val systole = systoleEt.text.toString().toIntOrNull() ?: return null
        val diastole = diastoleEt.text.toString().toIntOrNull() ?: return null
        val pulse = pulseEt.text.toString().toIntOrNull() ?: return null
        return BloodPressure(systole, diastole, pulse)
    }

    private fun send() {
        // Parsed again at click time; if a field does not parse, the click does nothing.
        val measurement = measurement() ?: return
        // Disabled before the request, so a second tap cannot send the measurement twice.
        sendButton.isEnabled = false
        lifecycleScope.launch {
            if (server.addMeasurement(measurement) is NetworkService.ServiceResponse.SuccessResponse) {
                Toast.makeText(this@BloodPressureActivity, R.string.blood_pressure_sent, Toast.LENGTH_LONG).show()
                finish()
            } else {
                // Any response other than a success shows the failure and enables the button again
                // for a retry.
                errorView.setText(R.string.blood_pressure_send_failed)
                sendButton.isEnabled = true
            }
        }
    }
}
