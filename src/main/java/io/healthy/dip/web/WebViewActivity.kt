/*
 * Opens a page in an in-app WebView. It takes the url and the toolbar title from the intent extras
 * that launch writes under EXTRA_URL and EXTRA_TITLE.
 */
package io.healthy.dip.web

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import io.healthy.dip.R
import io.healthy.dip.base.BaseActivity
import unnamed.ClickRouter

/**
 * Shows a web page under its title; the toolbar's back closes it.
 */
class WebViewActivity : BaseActivity() {
    /**
     * Set in onCreate; reading it any earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra(EXTRA_TITLE)
        toolbar.setNavigationOnClickListener(ClickRouter(this))
        webView = findViewById(R.id.webview)
        // With a WebViewClient set, links the page follows load in this WebView instead of being
        // handed to another app.
        webView.webViewClient = WebViewClient()
        // orEmpty is needed because the extra may be absent and loadUrl takes a non-null String.
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        /**
         * JvmStatic so Java callers can call WebViewActivity.launch directly.
         */
        @JvmStatic
        fun launch(activity: FragmentActivity, url: String, title: String) {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title))
        }
    }
}
