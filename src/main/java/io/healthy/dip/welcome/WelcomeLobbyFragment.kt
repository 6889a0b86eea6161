package io.healthy.dip.welcome

import android.content.Intent
import android.os.Bundle
import android.view.View

import io.healthy.dip.R
import io.healthy.dip.guides.RecentTestNewActivity
import io.healthy.dip.guides.RecentTestResultsActivity
import io.healthy.shared.views.StyledTextView

import unnamed.AppLog
import unnamed.AppContainer
import unnamed.WelcomeViewModel

/**
 * Fragment responsible for the Welcome Screen.
 */
class WelcomeLobbyFragment : BaseWelcomeLobbyFragment(), WelcomeViewModel.WelcomeListener {

    /**
     * The welcome layout text view.
     */
    lateinit var tvWelcomeText: StyledTextView

    // region Lifecycle

    /**
     * Create and inject from [AppContainer].
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppContainer.component.inject(this)

        // Injects the subclass fields first; super.onCreate then injects the base-class fields.
        super.onCreate(savedInstanceState)
    }

    /**
     * Shows the dip check text when the view model asks for it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is the same view id the base class binds to welcomeText.
        tvWelcomeText = view.findViewById(R.id.tv_welcome_text)

        // With the dip check flag off, the text from the layout stays.
        if (welcomeViewModel.featureFlags.isDipCheckEnabled())
            tvWelcomeText.setText(R.string.lobby1_dip_check_info)
    }

    // endregion

    // region WelcomeViewModel.WelcomeListener

    /**
     * Refreshes the options menu.
     */
    override fun refreshOptionsMenu() {
        // Makes the activity rebuild its options menu.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Opens the [RecentTestNewActivity].
     */
    override fun showRecentTestNew() {
        AppLog.info("Showing recent test new view")

        startActivity(Intent(activity, RecentTestNewActivity::class.java))
        // Called right after startActivity so the slide animations apply to this transition.
        activity?.overridePendingTransition(R.anim.ab_slide_right_in_left, R.anim.ab_slide_left_out)
    }

    /**
     * Opens the [RecentTestResultsActivity].
     */
    override fun showRecentTestResults() {
        startActivity(Intent(activity, RecentTestResultsActivity::class.java))
        activity?.overridePendingTransition(R.anim.ab_slide_right_in_left, R.anim.ab_slide_left_out)
    }

     // endregion

}
