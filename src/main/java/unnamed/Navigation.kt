package unnamed

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import io.healthy.dip.R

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
        if (animate) setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        replace(containerId, fragment)
    }
}

/**
 * Restarts the app at the opening screen (Utils.restartFlow) with its defaults.
 */
fun Activity.restartFlow(actions: Boolean = false, showIntro: Boolean = false, slideLeft: Boolean = false) =
    Utils.restartFlow(this, actions, showIntro, slideLeft)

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
