/*
 * Shows three text pages in a ViewPager whose adapter builds one plain TextView per string
 * resource in pages. The next button's clicks go through a ClickRouter built with the fragment
 * itself. onCreate takes the alert manager, analytics and file store from the app container before
 * the base fragment's own onCreate runs.
 */
package io.healthy.dip.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import io.healthy.dip.R
import unnamed.AppContainer
import unnamed.BaseAlertFragment
import unnamed.ClickRouter

/**
 * The onboarding pages; the button moves to the next page and, on the last one, completes the
 * onboarding (ClickRouter tag 9).
 */
class OnboardingFragment : BaseAlertFragment() {
    /**
     * Public JVM field so Java code reads it as a plain field; it stays null until onCreateView
     * runs.
     */
    @JvmField
    var viewPager: ViewPager? = null

    /**
     * Gives the page order and count: three entries give positions 0 to 2.
     */
    private val pages = intArrayOf(R.string.onboarding_page_1, R.string.onboarding_page_2, R.string.onboarding_page_3)

    override fun onCreate(savedInstanceState: Bundle?) {
        val component = AppContainer.component
        alertManager = component.alertManager()
        analytics = component.analytics
        jsonFileStore = component.jsonFileStore
        // The base class's onCreate runs only after all three dependencies are assigned.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_onboarding, container, false).apply {
            viewPager = findViewById<ViewPager>(R.id.view_pager).apply {
                adapter = object : PagerAdapter() {
                    override fun getCount() = pages.size
                    // instantiateItem returns the page view itself as its key, so an identity
                    // check matches a view to its item.
                    override fun isViewFromObject(view: View, item: Any) = view === item
                    override fun instantiateItem(container: ViewGroup, position: Int) =
                        TextView(container.context).apply { setText(pages[position]); container.addView(this) }
                    // The item is the TextView that instantiateItem returned, so the cast holds;
                    // removing it lets the pager build the page again later.
                    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
                }
            }
            findViewById<View>(R.id.button_next).setOnClickListener(ClickRouter(this@OnboardingFragment))
        }
}
