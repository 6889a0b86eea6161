/*
 * Shared sign-in helpers. codeSentTo takes the last six characters of the newest log line starting
 * "SMS to <phone>:", and throws if there is none. signIn runs sendPincode, requestNonce and
 * authenticate, and any failed step ends in a ClassCastException.
 */
package io.healthy.dip.authentication

import backend.Backend

/**
 * The verification code the stand-in last "sent" to a phone, read from its log.
 */
fun Backend.codeSentTo(phone: String): String = log.last { it.startsWith("SMS to $phone:") }.takeLast(6)

/**
 * Signs a known patient in through the app's AuthRepository.
 */
suspend fun AuthRepository.signIn(backend: Backend, phone: String): AuthRepository.LoginResult.Success {
    sendPincode(phone)
    val nonce = (requestNonce(phone, backend.codeSentTo(phone)) as AuthRepository.PinResult.Success).nonce
    return authenticate(phone, nonce) as AuthRepository.LoginResult.Success
}
