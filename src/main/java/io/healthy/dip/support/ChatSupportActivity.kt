/*
 * Shows a support screen whose link opens the chat conversations through the injected
 * ChatSupportProvider. The provider is fetched from AppContainer before super.onCreate. It is
 * prepared at the end of onCreate and checked for unread messages on every resume. Back handling
 * depends on the "ExtraMidFlow" intent extra: mid-flow it restarts the flow sliding left,
 * otherwise it finishes the activity.
 */
package io.healthy.dip.support

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import io.healthy.dip.R
import io.healthy.dip.base.BaseSecuredActivity
import io.healthy.shared.views.StyledTextView
import unnamed.AppContainer
import unnamed.ChatSupportProvider
import unnamed.restartFlow

class ChatSupportActivity : BaseSecuredActivity() {

  lateinit var supportChatProvider: ChatSupportProvider

  override fun onBackPressed() {
    if (midFlow)
      restartFlow(slideLeft = true)
    else
      finish()
  }

  /**
   * Stays false when the launching intent lacks the extra, so back then simply finishes.
   */
  private var midFlow: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    supportChatProvider = AppContainer.component.chatSupportProvider.get()
    super.onCreate(savedInstanceState)
    midFlow = intent.getBooleanExtra("ExtraMidFlow", false)
    setContentView(R.layout.activity_chat_support)

    val body = findViewById<StyledTextView>(R.id.chatLink)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    // The toolbar's navigation button goes through the same mid-flow check as the system back
    // button.
    toolbar.setNavigationOnClickListener { onBackPressed() }
    body.setOnClickListener { present() }

    supportChatProvider.prepare()
  }

  override fun onResume() {
    super.onResume()
    // registers the user without opening the conversation screen
    if (supportChatProvider.hasUnreadConversation) supportChatProvider.present(null)
  }

  private fun present() = supportChatProvider.present(this)

  companion object {
    const val defaultFlag: Int = 0
  }
}
