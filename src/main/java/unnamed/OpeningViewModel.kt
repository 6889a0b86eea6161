package unnamed

import androidx.fragment.app.Fragment
import io.healthy.dip.lobby_container.LobbyContainerFragment
import io.healthy.dip.onboarding.OnboardingFragment
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.welcome.WelcomeLobbyFragment

/**
 * Whether the user went through the onboarding pages.
 */
class OpeningRepository(private val preferences: SessionInfo) {
    var onboardingCompleted: Boolean
        get() = preferences.getBoolean("OnboardingCompleted", false)
        set(value) = preferences.setValue("OnboardingCompleted", value)
}

/**
 * The opening screen: the onboarding pages until the user has gone through them, then the lobby,
 * whose sub-screen is the welcome screen.
 */
class OpeningViewModel(private val repository: OpeningRepository) {
    var activity: OpeningActivity? = null

    fun onInitializationPageLoad() {
        activity?.showFragment(if (repository.onboardingCompleted) LobbyContainerFragment() else OnboardingFragment())
    }

    fun currentFragment(): Fragment = WelcomeLobbyFragment()

    fun completeOnboarding() {
        repository.onboardingCompleted = true
        activity?.showFragment(LobbyContainerFragment())
    }
}
