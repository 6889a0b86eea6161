/*
 * Shows the support screen with a phone link and, when both a number and an email are configured,
 * an extra contact link, all taken from Model's client state. onCreate pulls dependencies from
 * AppContainer before super.onCreate and binds the views. It then chooses the layout variant,
 * reads the "ExtraMidFlow" flag for back handling and finally narrows the body text width with a
 * ConstraintSet. The two public actions hand off to other apps through dial and mailto intents and
 * show a toast if starting them throws.
 */
package io.healthy.dip.support

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import io.healthy.dip.R
import io.healthy.dip.base.BaseActivity
import io.healthy.shared.views.StyledTextView
import io.healthy.urine.model.Model
import org.json.JSONObject
import unnamed.AnalyticsEvent
import unnamed.AppContainer
import unnamed.AppInfoProvider
import unnamed.TextMeasure
import unnamed.restartFlow

class SupportActivity : BaseActivity() {
  lateinit var model: Model
  lateinit var appUtils: AppInfoProvider

  private lateinit var supportLink: AppCompatTextView
  private lateinit var extraSupportLink: AppCompatTextView
  private lateinit var extraSupportView: ConstraintLayout
  private lateinit var addendum: StyledTextView
  private lateinit var body: StyledTextView
  private lateinit var supportIcon: AppCompatImageView
  private lateinit var toolbar: Toolbar
  private lateinit var container: ConstraintLayout
  private var linkMargin = 0

  private var midFlow: Boolean = false

  fun dialSupportNumber() {
    try {
      analytics.trackEvent(AnalyticsEvent.CALL_SUPPORT, "Phone")
      val intent = Intent(Intent.ACTION_DIAL)
      // Spaces and hyphens are stripped before the tel: URI is built, e.g. "12 34-56" becomes
      // "123456". ACTION_DIAL only opens the dialer; it does not place the call.
      val phoneNo = model.state.clientState.supportNumber.replace("[ -]".toRegex(), "")
      intent.data = Uri.parse(String.format("tel:%s", phoneNo))
      startActivity(intent)
    } catch (_: Exception) {
      Toast.makeText(this, R.string.coachingError, Toast.LENGTH_LONG).show()
    }
  }

  fun sendSupportEmail() {
    try {
      analytics.trackEvent(AnalyticsEvent.CALL_SUPPORT, "Email")
      val intent = Intent(Intent.ACTION_SENDTO)
      // The body is the device params as JSON, then the user id line, a dashed separator and the
      // localized request text, joined with \r and \r\n.
      val deviceInfo = String.format(
        "%s\r%s\r----------------------------------------------------------\r\n%s\r\n",
        JSONObject(appUtils.deviceParams.value as Map<*, *>).toString(),
        "{ userID: " + model.state.clientState.patientId + " }",
        resources.getString(R.string.supportRequestBody))
      val subject = resources.getString(R.string.support_email_subject)
      // Subject and body are URI-encoded so spaces, line breaks and ampersands cannot break the
      // mailto query.
      val uriText = String.format("mailto:%s?subject=%s&body=%s",
        model.state.clientState.supportEmail, Uri.encode(subject), Uri.encode(deviceInfo))
      intent.data = Uri.parse(uriText) // only email apps handle this

      // The same recipient, subject and text are also set as extras, for apps that read those
      // instead of the URI.
      intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(model.state.clientState.supportEmail))
      intent.putExtra(Intent.EXTRA_SUBJECT, subject)
      intent.putExtra(Intent.EXTRA_TEXT, deviceInfo)
      startActivity(intent)
    } catch (_: Exception) {
      Toast.makeText(this, R.string.noEmailError, Toast.LENGTH_LONG).show()
    }
  }

  override fun onBackPressed() {
    if (midFlow)
      restartFlow(slideLeft = true)
    else
      finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // dependencies from the app component
    val component = AppContainer.component
    // All dependencies are assigned before super.onCreate, so they are already set when the base
    // class's onCreate runs.
    crashReportingAdapter = component.getCrashReportingAdapter()
    analytics = component.analyticsProvider.get()
    component.appInfoProvider.get()
    model = component.modelProvider.get()
    appUtils = component.appUtilsProvider.get()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_support)

    linkMargin = resources.getDimensionPixelSize(R.dimen.url_link_right_shift)

    supportLink = findViewById(R.id.supportLink)
    extraSupportLink = findViewById(R.id.extraSupportLink)
    extraSupportView = findViewById(R.id.extraSupportView)
    addendum = findViewById(R.id.addendum)
    body = findViewById(R.id.body)
    supportIcon = findViewById(R.id.supportIcon)
    toolbar = findViewById(R.id.toolbar)
    container = findViewById(R.id.container)

    supportLink.setOnClickListener {
      dialSupportNumber()
    }

    extraSupportLink.setOnClickListener {
      sendSupportEmail()
    }

    // With no support number, the layout's default texts stay. With both number and email, the
    // extra link shows the number with spaces turned into hyphens, e.g. "12 34" gives "12-34".
    // With only a number, the body switches to supportBody2 and the main link shows the raw number
    // forced left-to-right, so its digits keep their order in right-to-left locales.
    if (model.state.clientState.supportNumber.isNotEmpty()) {
      if (model.state.clientState.supportEmail.isNotEmpty()) {
        extraSupportLink.text = model.state.clientState.supportNumber.replace("[ ]".toRegex(), "-")
        extraSupportView.visibility = View.VISIBLE
        // The addendum is shown only if the layout gave it text.
        addendum.visibility = if (addendum.text.isNotEmpty()) View.VISIBLE else View.GONE
      } else {
        body.setText(R.string.supportBody2)
        supportLink.textDirection = View.TEXT_DIRECTION_LTR
        supportLink.text = model.state.clientState.supportNumber
        supportIcon.setImageResource(R.drawable.ic_phone_cell)
      }
    }

    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener { onBackPressed() }

    // A missing extra leaves this false, so back simply finishes.
    midFlow = intent.getBooleanExtra("ExtraMidFlow", false)

    // The constraints are cloned from the current layout and only the body width is replaced,
    // using the value TextMeasure.measure returns for the body and twice linkMargin. The set is
    // then applied. Clearing the stored set and requesting layout make the container re-measure
    // with the new width.
    val set = ConstraintSet()
    set.clone(container)
    set.constrainWidth(body.id, TextMeasure.measure(body, linkMargin * 2))
    set.applyTo(container)
    container.setConstraintSet(null)
    container.requestLayout()
  }

  companion object
}
