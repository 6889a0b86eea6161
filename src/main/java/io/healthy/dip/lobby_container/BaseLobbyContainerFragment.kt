/*
 * Hosts a lobby screen made of a toolbar, a navigation drawer, a Lottie splash animation and a
 * child presenter fragment. The presenter is taken from the OpeningActivity's view model and must
 * implement LobbyPresenter. onCreate gathers dependencies and records whether this is a restart,
 * and onViewCreated binds the views and drawer items. onStart attaches the presenter and takes one
 * of three paths: the restart animation, no splash in a test environment, or the first splash
 * segment driven by SplashListener. onStop marks the fragment as restarted, so every later start
 * takes the restart path.
 */
package io.healthy.dip.lobby_container

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.commitNow
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import io.healthy.dip.R
import io.healthy.dip.about.AboutActivity
import io.healthy.dip.opening.OpeningActivity
import io.healthy.dip.web.WebViewActivity
import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.AppInfoProvider
import unnamed.AppLog
import unnamed.BaseAlertFragment
import unnamed.CallbackClickListener
import unnamed.ClickRouter
import unnamed.CloseClick
import unnamed.DimenUtils
import unnamed.LobbyContainer
import unnamed.LobbyContainerVM
import unnamed.LobbyPresenter
import unnamed.OpenAboutClick
import unnamed.OpenChatClick
import unnamed.OpenHelpClick
import unnamed.OpenSettingsClick
import unnamed.RestartClick
import unnamed.SplashListener
import unnamed.SupportClick
import unnamed.showSupport

abstract class BaseLobbyContainerFragment : BaseAlertFragment(), LobbyContainer.Listener {
    companion object {
        const val DEFAULT_INT = 0
    }

    lateinit var lobbyContainerVM: LobbyContainerVM
    /**
     * True once the fragment has stopped, or when the launching intent carries "restartAction";
     * onStart uses it to pick the restart path.
     */
    var restarted = false
    lateinit var toolbar: Toolbar
    lateinit var drawerLayout: DrawerLayout
    lateinit var splashAnimation: LottieAnimationView
    /**
     * Set in onStart. lobbyPresenter casts it, so reading lobbyPresenter before the first onStart
     * throws.
     */
    var presenter: Fragment? = null
    lateinit var appBar: AppBarLayout
    lateinit var appUtils: AppInfoProvider

    val lobbyPresenter: LobbyPresenter
        get() = presenter as LobbyPresenter

    /**
     * Fields inherited from BaseAlertFragment are filled before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val appComponent = AppContainer.component
        alertManager = appComponent.alertManager()
        analytics = appComponent.analyticsProvider.get()
        jsonFileStore = appComponent.serializerProvider.get()
        appComponent.inject()
        lobbyContainerVM = LobbyContainerVM(
            appComponent.stateProvider.get(),
            appComponent.sessionInfoProvider.get(),
            appComponent.analyticsProvider.get()
        )
        appUtils = appComponent.appInfoProvider.get()

        super.onCreate(savedInstanceState)
        // The OR keeps a true value already set, so a missing extra never resets it.
        restarted = restarted || requireActivity().intent.hasExtra("restartAction")
    }

    override fun showSupport() {
        AppLog.d("Showing support view")
        activity?.let { fragmentActivity ->
            fragmentActivity.showSupport()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.lobby_container, container, false)
    override fun onStart() {
        super.onStart()
        // The host must be OpeningActivity, or this cast throws.
        val openingVM = (requireActivity() as OpeningActivity).openingVM
        val currentFragment = openingVM.currentFragment()
        // Any current fragment that does not implement LobbyPresenter stops the app with an Error
        // rather than failing later.
        val presenter = when (currentFragment is LobbyPresenter) {
            true -> currentFragment
            else -> throw Error("Sub-Lobby fragment must implement LobbyPresenter interface")
        }
        // The presenter is added only once under its simple class name as the tag. commitNow
        // attaches it before the lobbyPresenter calls below. One the framework restored is used
        // as it is.
        val frag = childFragmentManager.findFragmentByTag(presenter::class.java.simpleName)
        if (frag == null) {
            this.presenter = presenter
            childFragmentManager.commitNow {
                setReorderingAllowed(true)
                add(R.id.lobby_screen_container, presenter, presenter::class.java.simpleName)
            }
        } else {
            this.presenter = frag
        }
        // The presenter supplies the animation on every start, so a restored presenter still sets
        // it.
        splashAnimation.setAnimation(lobbyPresenter.getSplashAnimation())
        // On a restart the splash is skipped: the app bar shows expanded and the segment between
        // the markers "1" and "2" plays.
        if (restarted) {
            lobbyPresenter.onRestarted()
            appBar.apply {
                setExpanded(true)
                visibility = View.VISIBLE
            }
            startSplashAnimation()
        } else {
            // On a first start the app bar stays invisible but keeps its layout space until the
            // splash finishes.
            lobbyPresenter.onSplashStart()
            appBar.apply {
                setExpanded(true)
                visibility = View.INVISIBLE
            }
            if (appUtils.isTestEnvironment.value) {
                // No splash animation: the app bar is moved above the screen right away
                appBar.apply {
                    visibility = View.VISIBLE
                    // For example, a bar 168 px high with a padding_xlarge of 48 px gets a
                    // translationY of -216, which puts it fully above its own top edge.
                    translationY = -height.toFloat() - DimenUtils.getDimension(activity, R.dimen.padding_xlarge)
                }
                lobbyPresenter.onSplashEnd()
            } else {

                // The playback range is bounded by the Lottie markers named "0" and "1", and
                // SplashListener receives the animator events for that segment.
                splashAnimation.apply {
                    setMinAndMaxFrame("0")
                    setMaxFrame("1")
                    val listener = SplashListener(this@BaseLobbyContainerFragment)
                    addAnimatorListener(listener)
                }
            }
        }
        // The listener is attached last, after the presenter and app bar are set up.
        lobbyContainerVM.listener = this
    }

    override fun onStop() {
        lobbyContainerVM.listener = null
        // Setting this on stop makes a return from another screen skip the first-run splash.
        restarted = true
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        drawerLayout = view.findViewById(R.id.drawer_layout)
        appBar = view.findViewById(R.id.app_bar)
        splashAnimation = view.findViewById(R.id.splash_animation)
        // The version label is looked up in the activity's layout, not in this fragment's view, so
        // it must exist there.
        val versionView = requireActivity().findViewById<TextView>(R.id.version)
        versionView.text = appUtils.appVersion.value
        toolbar.setTitle(R.string.app_name)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // The drawer toggle is subclassed only to record an analytics event each time the drawer
        // opens.
        val toggle = object : ActionBarDrawerToggle(
            activity,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                analytics.track(AnalyticsEvent.NAVIGATION_DRAWER_OPEN)
            }
        }
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        toggle.toolbarNavigationClickListener = ClickRouter(this)
        toggle.isDrawerSlideAnimationEnabled = false
        toggle.isDrawerIndicatorEnabled = true
        // The null drawable removes any custom up indicator, so the drawer indicator enabled above
        // is what the toolbar shows.
        toggle.setHomeAsUpIndicator(null as Drawable?)
        // The true or false argument decides which drawer items appear: chat, about, settings and
        // support services are shown, while FAQs, close and restart are hidden.
        setupClickable(view, R.id.nav_view_chat_support, true, OpenChatClick(this, view))
        setupClickable(view, R.id.nav_view_about, true, OpenAboutClick(this, view))
        setupClickable(view, R.id.nav_view_faqs, false, OpenHelpClick(this, view))
        setupClickable(view, R.id.nav_view_settings, true, OpenSettingsClick(this, view))
        setupClickable(view, R.id.nav_view_close, false, CloseClick(this, view))
        setupClickable(view, R.id.nav_view_restart, false, RestartClick(this))
        setupClickable(view, R.id.nav_view_support_services, true, SupportClick(this))
    }

    /**
     * An id that is not in the view is ignored. A hidden item gets no click listener, so it stays
     * inert even if it is made visible later.
     */
    fun setupClickable(view: View, viewId: Int, showing: Boolean, callback: () -> Unit) {
        view.findViewById<View>(viewId)?.let { menuItem ->
            menuItem.visibility = when (showing) {
                true -> View.VISIBLE
                else -> View.GONE
            }
            if (showing) {
                menuItem.setOnClickListener(CallbackClickListener(callback, this))
            }
        }
    }

    /**
     * Any running segment is cancelled before the range moves to the markers "1" to "2", so the
     * restart animation always replaces the first splash segment.
     */
    fun startSplashAnimation() {
        splashAnimation.apply {
            cancelAnimation()
            setMinAndMaxFrame("1")
            setMaxFrame("2")
            if(!isAnimating){
                playAnimation()
            }
        }
    }

    override fun openWebPage(url: String, title: String) {
        // Nothing opens while the fragment is detached from an activity.
        activity?.let { activity ->
            WebViewActivity.launch(activity, url, title)
        }
    }

    override fun openAbout() {
        activity?.apply {
            startActivity(Intent(this, AboutActivity::class.java))
            overridePendingTransition(R.anim.delay_without_animation, R.anim.fade_out)
        }
    }
}
