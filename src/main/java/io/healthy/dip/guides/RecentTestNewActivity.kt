/*
 * Screen whose back press logs the new-test button event and restarts the flow from the start,
 * with results and consultation details both off. The app component injects it before
 * super.onCreate, and toolbar clicks go to a ClickRouter built on this activity.
 */
package io.healthy.dip.guides

import android.os.Bundle
import android.view.View

import io.healthy.dip.R
import io.healthy.dip.base.BaseActivity

import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.ClickRouter
import unnamed.restartFlow

class RecentTestNewActivity : BaseActivity() {

    companion object {
        const val NO_FLAGS = 0
    }

    fun trackAndOpenNewTest(fromBackPress: Boolean) {
        analytics.logEvent(
            AnalyticsEvent.GUIDE_RECENT_TEST_BUTTON_NEW,
            fromBackPress
        )
        restartFlow(
            this,
            openResults = false,
            openConsultationDetails = false,
            fromStart = true
        )
    }

    override fun onBackPressed() {
        // Back never finishes the screen directly; it takes the new-test path, marked as a back
        // press.
        trackAndOpenNewTest(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The app component fills the fields this screen declares (its analytics).
        AppContainer.component.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recent_test_new)
        findViewById<View>(R.id.toolbar).setOnClickListener(
            ClickRouter(this@RecentTestNewActivity)
        )
    }

}
