/*
 * Listener contracts for the lobby container and small handlers that act on a
 * BaseLobbyContainerFragment. Drawer items pair one of the click functions with
 * CallbackClickListener, and SplashListener carries the splash from one segment to the next. The
 * remaining helpers read a dimension with a zero fallback and share one interpolator.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.annotation.DimenRes
import io.healthy.dip.R
import io.healthy.dip.lobby_container.BaseLobbyContainerFragment
import io.healthy.urine.model.Model

class LobbyContainer {
    interface Listener {
        fun showSupport()
        fun openWebPage(url: String, title: String)
        fun openAbout()
    }
}

class LobbyContainerVM(val repository: Model, val preferences: SessionInfo, val analytics: Analytics) {
    var listener: LobbyContainer.Listener? = null
}

/**
 * The screen shown inside the lobby, below its splash animation.
 */
interface LobbyPresenter {
    fun getSplashAnimation(): String
    fun onRestarted()
    fun onSplashStart()
    fun onSplashEnd()
}

/**
 * At the end of the splash's first segment, the app bar shows, the sub-screen appears and the
 * second segment plays.
 */
class SplashListener(private val fragment: BaseLobbyContainerFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Removed first, so the segment started below does not run this handler again through the
        // same listener.
        fragment.splashAnimation.removeAnimatorListener(this)
        fragment.appBar.visibility = View.VISIBLE
        fragment.lobbyPresenter.onSplashEnd()
        fragment.startSplashAnimation()
    }
}

/**
 * A drawer item's click: the drawer closes, then the item's action runs.
 */
class CallbackClickListener(private val callback: () -> Unit, private val fragment: BaseLobbyContainerFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // The drawer closes before the action runs, whatever the action is.
        fragment.drawerLayout.closeDrawers()
        callback()
    }
}

class OpenChatClick(private val fragment: BaseLobbyContainerFragment, private val view: View) : () -> Unit {
    override fun invoke() {
        // The dependencies come from the app container's providers at click time, not when the
        // handler is built.
        val component = AppContainer.component
        fragment.requireActivity().openSupportChat(component.modelProvider.get(), component.preferencesProvider.get(),
            component.serializerProvider.get(), component.chatSupportProvider.get())
    }
}

class OpenAboutClick(private val fragment: BaseLobbyContainerFragment, private val view: View) : () -> Unit {
    override fun invoke() = fragment.openAbout()
}

class OpenHelpClick(private val fragment: BaseLobbyContainerFragment, private val view: View) : () -> Unit {
    /**
     * The page address is the FAQ URL in the model's client state, titled with the nav_faqs
     * string.
     */
    override fun invoke() = fragment.openWebPage(fragment.lobbyContainerVM.repository.state.clientState.faqUrl,
        view.context.getString(R.string.nav_faqs))
}

class OpenSettingsClick(private val fragment: BaseLobbyContainerFragment, private val view: View) : () -> Unit {
    /**
     * Opens the system details page for this app, named by a package URI built from the package
     * name.
     */
    override fun invoke() = fragment.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", view.context.packageName, null)))
}

class CloseClick(private val fragment: BaseLobbyContainerFragment, private val view: View) : () -> Unit {
    override fun invoke() = fragment.drawerLayout.closeDrawers()
}

class RestartClick(private val fragment: BaseLobbyContainerFragment) : () -> Unit {
    override fun invoke() {
        // Nothing happens when the fragment has no activity.
        fragment.activity?.restartFlow()
    }
}

class SupportClick(private val fragment: BaseLobbyContainerFragment) : () -> Unit {
    override fun invoke() = fragment.showSupport()
}

object DimenUtils {
    @JvmStatic
    fun getDimension(context: Context?, @DimenRes id: Int): Float = context?.resources?.getDimension(id) ?: 0f
}

object Interpolators {
    @JvmField
    val DEFAULT = DecelerateInterpolator()
}
