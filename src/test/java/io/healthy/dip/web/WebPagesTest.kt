/*
 * Opens AboutActivity with an app component installed globally. It checks the version line and
 * that the privacy entry is hidden, then taps the terms entry. The intent this starts must target
 * WebViewActivity. Built from that intent, WebViewActivity loads clientState.termsUrl into its
 * WebView and shows the about_terms string as its toolbar title.
 */
package io.healthy.dip.web

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.healthy.dip.R
import io.healthy.dip.about.AboutActivity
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

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aboutOpensTheTermsPageWithItsUrlAndTitle() {
        AppContextHolder.globalContext = app
        val component = AppComponent(AppModule(app), null).also { AppContainer.component = it }
        // The client state is read before the screens open; the loaded URL must equal its
        // termsUrl.
        val clientState = component.modelProvider.get().state.clientState
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals(true, about.findViewById<TextView>(R.id.aboutVersion).text.startsWith("Version "))
        assertEquals(View.GONE, about.findViewById<View>(R.id.aboutPrivacy).visibility)

        about.findViewById<View>(R.id.aboutTerms).performClick()
        val page = shadowOf(about).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        // Building the activity from the captured intent carries over whatever extras
        // AboutActivity put on it.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        assertEquals(clientState.termsUrl, shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(app.getString(R.string.about_terms), web.findViewById<Toolbar>(R.id.toolbar).title)
    }
}
