/*
 * Checks the server-backed date-of-birth repository without any screen. The test builds the model,
 * network service and server by hand, signs in through the real auth repository against the fake
 * backend, and submits dates in year-month-day form. A wrong date comes back as a WRONG_DOB
 * failure, and the matching one as a success that echoes the date.
 */
package io.healthy.dip.dob

import backend.BackendRule
import io.healthy.dip.authentication.ServerAuthRepository
import io.healthy.dip.authentication.signIn
import io.healthy.dip.dob.DobRepository.DobError
import io.healthy.dip.dob.DobRepository.DobResult
import io.healthy.urine.core.NetworkService
import io.healthy.urine.model.Model
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class ServerDobRepositoryTest {
    @get:Rule
    val backendRule = BackendRule()

    @Test
    fun onlyThePatientsOwnDateOfBirthIsAccepted() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        AppContextHolder.globalContext = context
        val model = Model(PersistenceService(context))
        val server = Server(model, NetworkService(model), AppConfiguration(context))
        ServerAuthRepository(server, model).signIn(backendRule.backend, "+447700900123")
        val repository: DobRepository = ServerDobRepository(server)

        // Both calls go through the same signed-in server, so a refused date does not block the
        // next attempt.
        assertEquals(DobResult.Failure(DobError.WRONG_DOB), repository.submitDateOfBirth("1980-04-13"))
        assertEquals(DobResult.Success("1980-04-12"), repository.submitDateOfBirth("1980-04-12"))
    }
}
