/*
 * Navigation helpers for fragments and activities: replacing a container's fragment, restarting
 * the flow at OpeningActivity in a fresh task, and checking by tag whether a fragment is already
 * added. FragmentStateChecker gives Java callers static forms of the tag check and of opening the
 * support screen.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import io.healthy.dip.R
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.opening.RestartActions

class Navigation {
    interface FragmentNavigator {
        fun showFragment(fragment: Fragment)
    }
}

/**
 * Puts the fragment in the container; a later fragment fades in over the one before.
 */
fun FragmentActivity.showNewFragment(containerId: Int, fragment: Fragment, animate: Boolean) {
    supportFragmentManager.commit {
        // setCustomAnimations applies only to operations added after it, so it precedes replace;
        // without animate the swap has no animation.
        if (animate) setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        // replace removes any fragment already in the container, and commit schedules the change
        // rather than running it at once.
        replace(containerId, fragment)
    }
}

/**
 * Restarts the app at the opening screen, in a new task, as Utils.restartFlow does: with
 * shouldShow it goes on to the survey (ShowSurvey). The opening acts on the other flags:
 * skipOnboarding shows the lobby without the onboarding pages, openResults opens the result
 * history over it, fromStart runs the flow's initialization from its start, clearPreviousUuid
 * drops the order and clearAll the scan session too, so that the initialization gives a new order.
 * The order stays otherwise (keepOrderUuid). finishCurrent finishes this screen.
 */
fun Activity.restartFlow(
    skipOnboarding: Boolean = false,
    keepOrderUuid: Boolean = true,
    shouldShow: Boolean = false,
    openResults: Boolean = false,
    openConsultationDetails: Boolean = false,
    fromStart: Boolean = false,
    clearAll: Boolean = false,
    clearPreviousUuid: Boolean = false,
    finishCurrent: Boolean = false,
    slideLeft: Boolean = false,
) {
    AppLog.info("Restarting flow")
    // NEW_TASK with CLEAR_TASK drops every activity of the current task, so OpeningActivity
    // becomes the only screen. The restart action travels as the enum constant's name, and
    // skipOnboarding, openResults, fromStart, clearAll and clearPreviousUuid as boolean extras.
    startActivity(Intent(this, OpeningActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .putExtra("restartAction", (if (shouldShow) RestartActions.ShowSurvey else RestartActions.Restart).name)
        .putExtra("skipOnboarding", skipOnboarding)
        .putExtra("openResults", openResults)
        .putExtra("fromStart", fromStart)
        .putExtra("clearAll", clearAll)
        .putExtra("clearPreviousUuid", clearPreviousUuid))
    // A pending transition set right after startActivity is the one the system uses for that
    // start.
    if (slideLeft) {
        overridePendingTransition(R.anim.slide_from_right, R.anim.instant_hold)
    } else {
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }
    if (finishCurrent) finish()
}

/** The same restart, for a caller that names the activity. */
fun restartFlow(activity: Activity, openResults: Boolean, openConsultationDetails: Boolean, fromStart: Boolean) =
    activity.restartFlow(openResults = openResults, openConsultationDetails = openConsultationDetails, fromStart = fromStart)

fun FragmentActivity.isFragmentMissing(tag: String) = supportFragmentManager.findFragmentByTag(tag) == null

fun FragmentActivity.containsFragment(tag: String) = !isFragmentMissing(tag)

/**
 * Whether a fragment may be added under a tag: the activity is alive and holds none yet.
 */
object FragmentStateChecker {
    @JvmStatic
    fun isSafeToCommit(activity: Activity, tag: String) =
        !activity.isFinishing && (activity as? FragmentActivity)?.isFragmentMissing(tag) ?: false

    @JvmStatic
    fun canAddFragment(activity: Activity, tag: String) = isSafeToCommit(activity, tag)

    /** Opens the support screen (openSupportScreen); mid-flow, its back restarts the flow. */
    @JvmStatic
    fun openSupportScreen(activity: FragmentActivity, midFlow: Boolean) = activity.openSupportScreen(midFlow)
}
