/*
 * Shows a web survey for the current order in a WebView and returns the user to the app's flow
 * when the survey reaches its completion address or Back is pressed. onCreate takes its
 * collaborators from AppContainer before calling super, sets up the toolbar, and then builds the
 * survey address from the model's survey URL and the current order's id. The WebViewClient hides
 * the progress bar when a page finishes or fails. It also intercepts navigation to the completion
 * address, records that the survey was viewed and restarts the flow.
 */
package io.healthy.dip.survey

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import io.healthy.dip.R
import io.healthy.dip.base.BaseActivity
import io.healthy.urine.model.Model
import unnamed.AppContainer
import unnamed.AppLog
import unnamed.ClickRouter
import unnamed.OrderStore
import unnamed.SessionInfo
import unnamed.restartFlow

class SurveyActivity : BaseActivity() {

    lateinit var preferences: SessionInfo
    lateinit var model: Model
    lateinit var orderManager: OrderStore

    lateinit var toolbar: Toolbar
    lateinit var webView: WebView
    lateinit var loader: ProgressBar

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Collaborators are assigned before super.onCreate, so base-class code that runs during
        // creation already sees crashReportingAdapter and analytics set.
        val component = AppContainer.appComponent
        crashReportingAdapter = component.getCrashReportingAdapter()
        analytics = component.analyticsProvider.get()
        component.appInfoProvider.get()
        orderManager = component.orderManagerProvider.get()
        preferences = component.preferencesProvider.get()
        model = component.modelProvider.get()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_survey)

        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.webview)
        loader = findViewById(R.id.loader)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(ClickRouter(this))

        // CookieManager is a process-wide singleton, so this refuses cookies for every WebView in
        // the app, not only this one.
        CookieManager.getInstance().setAcceptCookie(false)

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                loader.visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                loader.visibility = View.GONE
            }

            // Returning true keeps the WebView from loading the completion address, and the viewed
            // flag is stored before the flow restarts; any other URL returns false and loads
            // normally.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return when {
                    url.startsWith(SURVEY_COMPLETE_URL) -> {
                        preferences.setValue(KEY_SURVEY_VIEWED, true)
                        this@SurveyActivity.restartFlow(true, clearPreviousUuid = true)
                        true
                    }
                    else -> false
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                loader.progress = newProgress
            }
        }

        // Without a survey URL or a current order nothing is loaded
        val url = if (model.state.clientState.surveyUrl.isNotEmpty() && orderManager.currentOrder != null) {
            // For example, a survey URL ending in /s and an order whose id is 42 give
            // .../s?orderId=42; the id is appended as it is, without URL encoding.
            model.state.clientState.surveyUrl + "?orderId=" + orderManager.currentOrder?.id
        } else {
            ""
        }

        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        AppLog.info("Back clicked")
        // Back does not step through pages inside the survey; it restarts the flow just as
        // completion does, but does not set the viewed flag.
        restartFlow(true, clearPreviousUuid = true)
    }

    companion object {
        private const val KEY_SURVEY_VIEWED = "SurveyViewed"
        private const val SURVEY_COMPLETE_URL = "https://company.example/"
    }
}
