/*
 * Chooses the opening screen's fragment from two facts held by OpeningRepository: a stored
 * onboarding flag and whether the model has a session token. The attached activity receives the
 * choice; while none is attached, nothing is shown, though completeOnboarding still stores the
 * flag.
 */
package unnamed

import androidx.fragment.app.Fragment
import io.healthy.dip.authentication.SignInFragment
import io.healthy.dip.lobby_container.LobbyContainerFragment
import io.healthy.dip.onboarding.OnboardingFragment
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.welcome.WelcomeLobbyFragment
import io.healthy.urine.model.Model

/**
 * Whether the user went through the onboarding pages, and whether a session is stored.
 */
class OpeningRepository(private val preferences: SessionInfo, private val model: Model) {
    var onboardingCompleted: Boolean
        get() = preferences.getBoolean("OnboardingCompleted", false)
        set(value) = preferences.setValue("OnboardingCompleted", value)

    val signedIn: Boolean get() = model.state.clientState.sessionToken != null
}

/**
 * The opening screen: the onboarding pages until the user has gone through them, then the sign-in
 * while no session is stored, then the lobby, whose sub-screen is the welcome screen.
 */
class OpeningViewModel(private val repository: OpeningRepository) {
    var activity: OpeningActivity? = null

    fun onInitializationPageLoad() {
        activity?.showFragment(if (repository.onboardingCompleted) signInOrLobby() else OnboardingFragment())
    }

    /**
     * Always a new welcome fragment, whatever the stored state.
     */
    fun currentFragment(): Fragment = WelcomeLobbyFragment()

    fun completeOnboarding() {
        repository.onboardingCompleted = true
        activity?.showFragment(signInOrLobby())
    }

    /**
     * Checked at each call, so signing in between calls changes the result.
     */
    private fun signInOrLobby(): Fragment = if (repository.signedIn) LobbyContainerFragment() else SignInFragment()
}
