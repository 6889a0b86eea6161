/*
 * Builds the whole app state by passing every action to all six slice reducers, each given its own
 * slice or null, and defines the client and auth slices. Those two start from state?.copy(), or
 * from a fresh default when the slice is null, and set fields on it with apply. ResetState gives
 * defaults, PersistedStateLoaded takes the loaded slice whole, and any action not listed returns
 * the starting value.
 */
package io.healthy.urine.model.reducers

import io.healthy.urine.model.AuthState
import io.healthy.urine.model.ClientState
import io.healthy.urine.model.State
import unnamed.Action

/**
 * Combines the slice reducers into the root reducer the Model runs.
 */
val appReducer: (State?, Action) -> State = { state, action ->
    State(
        clientState = clientReducer(state?.clientState, action),
        examState = examReducer(state?.examState, action),
        authState = authReducer(state?.authState, action),
        preScanFlowState = preScanFlowReducer(state?.preScanFlowState, action),
        scanFlowState = scanFlowReducer(state?.scanFlowState, action),
        resultsState = resultsReducer(state?.resultsState, action),
    )
}

/**
 * A null state starts from ClientState() defaults. Migrated values are taken only when present.
 */
fun clientReducer(state: ClientState?, action: Action): ClientState =
    with(state?.copy() ?: ClientState()) {
        when (action) {
            is Actions.ResetState -> ClientState()
            is Actions.PersistedStateLoaded -> action.state.clientState
            is Actions.MigratePreferenceData -> apply {
                // Each migrated field is set only when it is non-null, so a migration carrying
                // only patientId keeps the current sessionToken and every other field.
                action.accessToken?.let { sessionToken = it }
                action.patientId?.let { patientId = it }
                // The migrated value replaces the counter, while AdvanceSuccessCounter adds one;
                // for example, a migrated 3 followed by one advance gives 4.
                action.successCounter?.let { successCounter = it }
                action.deviceUuid?.let { deviceUuid = it }
                action.globalId?.let { globalId = it }
                action.partner?.let { partner = it }
                action.consentUrl?.let { consentUrl = it }
                action.termsUrl?.let { termsUrl = it }
                action.privacyUrl?.let { privacyUrl = it }
                action.faqUrl?.let { faqUrl = it }
                action.surveyUrl?.let { surveyUrl = it }
                action.supportEmail?.let { supportEmail = it }
                action.supportNumber?.let { supportNumber = it }
                // isConsented can be migrated as false, since only null is skipped, whereas
                // MarkConsented can only set it to true.
                action.isConsented?.let { isConsented = it }
            }
            is Actions.MarkConsented -> apply { isConsented = true }
            is Actions.OnNextFlowUpdate -> apply {
                action.surveyUrl?.let { surveyUrl = it }
                action.isConsented?.let { isConsented = it }
            }
            is Actions.UpdateSessionToken -> apply { sessionToken = action.sessionToken }
            is Actions.EnableSkip -> apply { isSkipEnabled = action.isEnabled }
            is Actions.AdvanceSuccessCounter -> apply { successCounter += 1 }
            is Actions.UpdatePartner -> apply { partner = action.partner }
            is Actions.UserAuthenticated -> apply {
                sessionToken = action.sessionToken
                patientId = action.patientId
            }
            is Actions.UserAuthenticatedWithAnonymousSignUp -> apply {
                // Anonymous sign-up carries its token as accessToken, but it lands in the same
                // sessionToken field as a normal sign-in.
                sessionToken = action.accessToken
                patientId = action.patientId
            }
            else -> this
        }
    }

/**
 * Follows the same pattern as clientReducer. CleanAuthState resets only this slice, while
 * ResetState resets the client slice as well.
 */
fun authReducer(state: AuthState?, action: Action): AuthState =
    with(state?.copy() ?: AuthState()) {
        when (action) {
            is Actions.ResetState, is Actions.CleanAuthState -> AuthState()
            is Actions.PersistedStateLoaded -> action.state.authState
            is Actions.MigratePreferenceData -> apply { action.phoneNumber?.let { phoneNumber = it } }
            is Actions.UpdatePhoneNumber -> apply { phoneNumber = action.phoneNumber }
            is Actions.UpdateSessionNonce -> apply { sessionNonce = action.sessionNonce }
            else -> this
        }
    }
