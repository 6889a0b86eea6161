/*
 * Checks SurveyActivity's web view. The survey URL from client state is loaded with the current
 * order's id added as an orderId query parameter, and the web view client decides for each page
 * whether to stay. A further survey page loads in the view, while the completion page sets the
 * SurveyViewed flag and starts OpeningActivity to restart the flow with the previous UUID cleared.
 */
package io.healthy.dip.survey

import android.webkit.WebView
import io.healthy.dip.R
import io.healthy.dip.opening.OpeningActivity
import org.junit.Assert.assertEquals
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
import unnamed.CurrentOrder

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun reachingTheCompletionPageEndsAndRecordsTheSurvey() {
        AppContextHolder.globalContext = app
        val component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
        // The URL and the order are set before the activity is built, because the URL loaded at
        // setup depends on both.
        component.modelProvider.get().state.clientState.surveyUrl = "https://survey.example/dip"
        component.orderManagerProvider.get().currentOrder = CurrentOrder("order-9")
        val preferences = component.preferencesProvider.get()

        val survey = Robolectric.buildActivity(SurveyActivity::class.java).setup().get()
        val webView = survey.findViewById<WebView>(R.id.webview)
        assertEquals("https://survey.example/dip?orderId=order-9", shadowOf(webView).lastLoadedUrl)

        val client = shadowOf(webView).webViewClient
        // The String overload of shouldOverrideUrlLoading is deprecated but is the one exercised
        // here. A return of false lets the web view load the page itself.
        @Suppress("DEPRECATION")
        assertEquals(false, client.shouldOverrideUrlLoading(webView, "https://survey.example/dip/page2"))
        // Moving between survey pages must leave the flag unset.
        assertEquals(false, preferences.readFlag("SurveyViewed", false))
        @Suppress("DEPRECATION")
        assertEquals(true, client.shouldOverrideUrlLoading(webView, "https://company.example/thanks"))
        assertEquals(true, preferences.readFlag("SurveyViewed", false))
        // The restart carries both the Restart action and clearPreviousUuid set to true.
        val restart = shadowOf(survey).nextStartedActivity
        assertEquals(OpeningActivity::class.java.name, restart.component?.className)
        assertEquals("Restart", restart.getStringExtra("restartAction"))
        assertEquals(true, restart.getBooleanExtra("clearPreviousUuid", false))
    }
}
