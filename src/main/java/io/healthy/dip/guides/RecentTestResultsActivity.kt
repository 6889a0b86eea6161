/*
 * Screen that shows two partner images, looked up by name at runtime, and whose back press logs
 * the results button event and restarts the flow from the start with results open. Injection
 * precedes super.onCreate, and toolbar clicks go to a ClickRouter built on this activity.
 */
package io.healthy.dip.guides

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import io.healthy.dip.R
import io.healthy.dip.base.BaseActivity

import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.ClickRouter
import unnamed.restartFlow

class RecentTestResultsActivity : BaseActivity() {

    companion object {
        const val NO_FLAGS = 0
    }

    fun trackAndOpenResults(fromBackPress: Boolean) {
        analytics.logEvent(
            AnalyticsEvent.GUIDES_RECENT_TEST_BUTTON_RESULTS,
            fromBackPress
        )
        restartFlow(
            this,
            openResults = true,
            openConsultationDetails = false,
            fromStart = true
        )
    }

    override fun onBackPressed() {
        // Back takes the results path, flagged as a back press, instead of finishing.
        trackAndOpenResults(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The app component fills the fields this screen declares (its analytics).
        AppContainer.component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recent_test_results)
        findViewById<View>(R.id.toolbar).setOnClickListener(
            ClickRouter(this@RecentTestResultsActivity)
        )

        val partnerLogoResourceId = resources.getIdentifier("img_partner_logo", "drawable", packageName)
        val partnerResultsResourceId = resources.getIdentifier("img_partner_results", "drawable", packageName)

        // getIdentifier gives 0 when no drawable of that name exists in the package, so if either
        // image is absent error() throws IllegalStateException and creation stops.
        if (partnerLogoResourceId == 0 || partnerResultsResourceId == 0) {
            error("RecentTestResultsActivity started but missing image resources")
        }
        findViewById<AppCompatImageView>(R.id.partnerLogo).setImageResource(partnerLogoResourceId)
        findViewById<AppCompatImageView>(R.id.partnerResults).setImageResource(partnerResultsResourceId)
    }
}
