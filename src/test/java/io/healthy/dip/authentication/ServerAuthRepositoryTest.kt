/*
 * Calls ServerAuthRepository directly against the backend rule, with its own Model and Server
 * instead of AppContainer. Sign-in runs in three calls: sendPincode, then requestNonce with the
 * code that codeSentTo reads from the backend log, then authenticate with the nonce. Each step is
 * checked both for its return value and for the auth or client state it writes into the shared
 * model. An unknown phone gets PATIENT_CREATION_REQUIRED and then registers with the same nonce.
 */
package io.healthy.dip.authentication

import backend.BackendRule
import io.healthy.dip.authentication.AuthRepository.LoginError
import io.healthy.dip.authentication.AuthRepository.LoginResult
import io.healthy.dip.authentication.AuthRepository.PinError
import io.healthy.dip.authentication.AuthRepository.PinResult
import io.healthy.dip.authentication.AuthRepository.RegistrationResult
import io.healthy.dip.authentication.AuthRepository.VoidResult
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.Model
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppConfiguration
import unnamed.AppContextHolder
import unnamed.PersistenceService
import unnamed.Server

@RunWith(RobolectricTestRunner::class)
class ServerAuthRepositoryTest {
    @get:Rule
    val backendRule = BackendRule()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both are set in setUp, before each test, so each test starts from a new model.
     */
    private lateinit var model: Model
    private lateinit var repository: AuthRepository

    @Before
    fun setUp() {
        AppContextHolder.globalContext = context
        model = Model(PersistenceService(context))
        repository = ServerAuthRepository(Server(model, NetworkService(model), AppConfiguration(context)), model)
    }

    @Test
    fun knownPatientSignsInWithTheCodeSentToThePhone() = runBlocking {
        val phone = "+447700900123"
        // assertSame, because the success result is a single shared instance.
        assertSame(VoidResult.Success.INSTANCE, repository.sendPincode(phone))
        assertEquals(phone, model.state.authState.phoneNumber)
        val code = backendRule.backend.codeSentTo(phone)

        // Adds 1 to each digit modulo 10, so "123459" becomes "234560" and every digit differs
        // from the real code.
        val wrongCode = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        assertEquals(PinResult.Failure(PinError.INVALID_PINCODE), repository.requestNonce(phone, wrongCode))
        // The cast fails the test if the correct code is refused.
        val nonce = (repository.requestNonce(phone, code) as PinResult.Success).nonce
        assertEquals(nonce, model.state.authState.sessionNonce)

        val login = repository.authenticate(phone, nonce) as LoginResult.Success
        assertEquals("pharmacy", login.partner)
        assertEquals(login.token, model.state.clientState.sessionToken)
        assertEquals(login.patientId, model.state.clientState.patientId)
        assertEquals("pharmacy", model.state.clientState.partner)
        // The nonce is spent.
        assertEquals(LoginResult.Failure(LoginError.NONCE_ERROR), repository.authenticate(phone, nonce))
    }

    @Test
    fun unknownPhoneIsAskedToRegisterAndThenRegisters() = runBlocking {
        val phone = "+447700900999"
        repository.sendPincode(phone)
        val nonce = (repository.requestNonce(phone, backendRule.backend.codeSentTo(phone)) as PinResult.Success).nonce

        // A failed authenticate does not use up the nonce: registerPatient accepts the same nonce
        // on the next line.
        assertEquals(LoginResult.Failure(LoginError.PATIENT_CREATION_REQUIRED), repository.authenticate(phone, nonce))
        // Registration writes the new token and patient id into the client state, just as a login
        // does.
        val registration = repository.registerPatient(phone, nonce) as RegistrationResult.Success
        assertEquals(registration.token, model.state.clientState.sessionToken)
        assertEquals(registration.patientId, model.state.clientState.patientId)
    }
}
