/*
 * Shows the version from the app info provider, and two rows that open the terms and privacy URLs
 * from the model's client state in WebViewActivity, titled by each row's string.
 */
package io.healthy.dip.about

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.healthy.dip.R
import io.healthy.dip.base.BaseActivity
import io.healthy.dip.web.WebViewActivity
import unnamed.AppContainer

/**
 * The app's name and version, with the terms and privacy pages the server named.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val component = AppContainer.component
        // BaseActivity keeps these as lateinit fields, so they are assigned before super.onCreate,
        // as its subclasses must do.
        appContext = component.appContext
        analytics = component.analytics
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.aboutVersion).text = getString(R.string.about_version, component.appInfoProvider.get().appVersion.value)

        val clientState = component.modelProvider.get().state.clientState
        link(R.id.aboutTerms, clientState.termsUrl, R.string.about_terms)
        link(R.id.aboutPrivacy, clientState.privacyUrl, R.string.about_privacy)
    }

    private fun link(viewId: Int, url: String, titleRes: Int) {
        val view = findViewById<View>(viewId)
        // An empty URL, for example no privacy URL in the client state, hides the row, so its
        // click listener can never fire.
        view.visibility = if (url.isEmpty()) View.GONE else View.VISIBLE
        view.setOnClickListener { WebViewActivity.launch(this, url, getString(titleRes)) }
    }
}
