package io.healthy.dip.guides

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import io.healthy.dip.R
import io.healthy.dip.history.ResultHistoryActivity
import io.healthy.dip.opening.OpeningActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppComponent
import unnamed.AppContainer
import unnamed.AppContextHolder
import unnamed.AppModule

@RunWith(RobolectricTestRunner::class)
class RecentTestGuidesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppContextHolder.globalContext = app
        AppContainer.component = AppComponent(AppModule(app), null)
    }

    @Test
    fun newTestGuideRestartsTheFlow() {
        val activity = Robolectric.buildActivity(RecentTestNewActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.toolbar).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, next.component!!.className)
        assertEquals("Restart", next.getStringExtra("restartAction"))
    }

    @Test
    fun resultsGuideShowsThePartnerImagesAndOpensTheResultsOverTheRestartedFlow() {
        val activity = Robolectric.buildActivity(RecentTestResultsActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<AppCompatImageView>(R.id.partnerLogo).drawable)
        assertNotNull(activity.findViewById<AppCompatImageView>(R.id.partnerResults).drawable)
        activity.onBackPressed()
        val shadow = shadowOf(activity)
        // The latest start comes first: the results over the opening screen.
        assertEquals(ResultHistoryActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        assertEquals(OpeningActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }
}
