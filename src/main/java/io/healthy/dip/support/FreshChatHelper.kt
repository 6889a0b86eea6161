/*
 * Wraps the Freshchat SDK as the app's ChatSupportProvider. prepare configures and initializes the
 * SDK and already runs from init, so freshChatInstance is set before any other member uses it.
 * present first registers the user. That means identifying the user by an external id and an
 * optional restore id, then pushing a display name and a metadata map built from Model,
 * OrderStore, ResultHistory and the SIM country. Only then does it open the conversation list, and
 * only if a context is given. Both registration steps catch and log any Exception, so such a
 * failure does not stop present from continuing.
 */
package io.healthy.dip.support

import android.app.Application
import android.content.Context
import android.telephony.TelephonyManager
import androidx.annotation.Keep
import com.freshchat.consumer.sdk.ConversationOptions
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import io.healthy.dip.history.ResultHistory
import io.healthy.urine.model.Model
import unnamed.AppInfoProvider
import unnamed.AppLog
import unnamed.ChatSupportProvider
import unnamed.OrderStore

@Keep
class FreshChatHelper(
  private val model: Model,
  private val orderManager: OrderStore,
  private val resultHistory: ResultHistory,
  private val appUtils: AppInfoProvider,
  private val application: Application
): ChatSupportProvider {

  private lateinit var freshChatInstance: Freshchat

  init {
    prepare()
  }

  private fun identifyAndRestoreUser() {
    try {
      val user = freshChatInstance.user
      // An existing externalId is kept; otherwise one is derived. For example, patientId "42"
      // gives "patientId_42", while a null or empty patientId falls back to "deviceId_" plus the
      // device UUID.
      val userId = user.externalId.let {
        if (it.isNullOrEmpty())
          if (model.state.clientState.patientId.isNullOrEmpty())
            "deviceId_${model.state.clientState.deviceUuid}"
          else
            "patientId_${model.state.clientState.patientId}"
        else
          user.externalId
      }

      // A stored restoreId is passed along so the SDK can restore the existing user; an empty or
      // null one is sent as null.
      user.restoreId.let {
        if (it.isNullOrEmpty()) {
          freshChatInstance.identifyUser(userId, null)
        } else {
          freshChatInstance.identifyUser(userId, it)
        }
      }
    } catch (e: Exception) {
      AppLog.error("Cannot identify FreshChat user", error = e)
    }
  }

  private fun registerUser() {
    identifyAndRestoreUser()
    setUserPropertiesAndMetaData()
  }

  private fun setUserPropertiesAndMetaData() {
    try {
      val freshchatUser = Freshchat.getInstance(application.applicationContext).user
      // The display name uses the same patient/device label as the derived id, but ignores any
      // existing externalId.
      freshchatUser.firstName =  model.state.clientState.patientId.let {
        if (it.isNullOrEmpty())
          "deviceId_${model.state.clientState.deviceUuid}"
        else
          "patientId_${model.state.clientState.patientId}"
      }
      freshChatInstance.user = freshchatUser

      val userMeta = mutableMapOf<String, String>()

      if ("production" == "staging")
        userMeta["staging"] = "true"

      userMeta["appName"] = "dip_e2e"

      val telephonyManager = appUtils.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      // The SIM country code is uppercased, e.g. "de" becomes "DE".
      val userCountry = telephonyManager.simCountryIso.toString().uppercase()
      userMeta["userCountry"] = userCountry

      userMeta["partner"] = model.state.clientState.partner
      userMeta["patientId"] = model.state.clientState.patientId ?: ""
      userMeta["deviceId"] = model.state.clientState.deviceUuid
      // Missing order data is stored as an empty string, so these keys are still sent.
      userMeta["currentOrderStatus"] = orderManager.currentOrder?.status?.toString() ?: ""
      userMeta["orderId"] = orderManager.currentOrder?.id ?: ""
      userMeta["hasResults"] = (resultHistory.urineResult != null).toString()
      userMeta["verified"] = (model.state.clientState.patientId != null).toString()
      userMeta["globalId"] = model.state.clientState.globalId

      // Properties are sent only here, so an exception on any earlier line in this block sends
      // none of the metadata.
      freshChatInstance.setUserProperties(userMeta)
    } catch (e: Exception) {
      AppLog.error("Cannot set FreshChat user properties and/or metadata", error = e)
    }
  }

  override fun prepare() {
    freshChatInstance = Freshchat.getInstance(application.applicationContext)
    val config: FreshchatConfig = FreshchatConfig("YOUR_FRESHCHAT_APP_ID", "YOUR_FRESHCHAT_APP_KEY")
    config.domain = "msdk.eu.freshchat.com"

    config.isCameraCaptureEnabled = true
    config.isGallerySelectionEnabled = true

    config.isTeamMemberInfoVisible = false
    config.isResponseExpectationEnabled = true

    freshChatInstance.init(config)
  }

  override fun present(context: Context?) {
    // registerUser runs even for a null context, which lets a call without a screen only register
    // the user. The conversation list, filtered to the "dip_e2e" tag, opens only with a non-null
    // context.
    registerUser()
    val tags:MutableList<String> = ArrayList<String>()
    tags.add("dip_e2e")
    val options = ConversationOptions().filterByTags(tags, null)
    context?.let { Freshchat.showConversations(it, options) }
  }

  /**
   * Whether the support team wrote something the user has not read yet.
   */
  override val hasUnreadConversation: Boolean
    get() = Freshchat.getInstance(application.applicationContext).unreadCount > 0

  /**
   * Clears the current Freshchat user through the SDK.
   */
  override fun reset() {
    Freshchat.resetUser(application.applicationContext)
  }
}
