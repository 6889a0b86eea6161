// Stand-in for the Freshchat SDK (not served by the registry): only the members the app calls.
// The conversation is kept on the device (shared preferences); there is no support team behind it.
package com.freshchat.consumer.sdk

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class FreshchatConfig(val appId: String, val appKey: String) {
    var domain: String? = null
    var isCameraCaptureEnabled = false
    var isGallerySelectionEnabled = false
    var isTeamMemberInfoVisible = true
    var isResponseExpectationEnabled = false
}

class FreshchatUser {
    var externalId: String? = null
    var restoreId: String? = null
    var firstName: String? = null
}

/** Which conversations to show: those of the given tags, under a title. */
class ConversationOptions {
    var tags: List<String> = emptyList()
        private set
    var title: String? = null
        private set

    fun filterByTags(tags: List<String>, title: String?) = apply {
        this.tags = ArrayList(tags)
        this.title = title
    }
}

/** One message of a conversation. */
class Message(val text: String, val fromUser: Boolean, var read: Boolean)

class Freshchat private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("freshchat", Context.MODE_PRIVATE)

    /**
     * init stores the config on this object only, and getInstance makes a new object on every
     * call, so a later getInstance gives a null config, unlike Freshchat, whose getInstance
     * returns one shared instance.
     */
    var config: FreshchatConfig? = null
        private set

    /** A copy of the current user; setting it stores the given user. */
    var user: FreshchatUser
        get() = FreshchatUser().apply {
            externalId = prefs.getString("externalId", null)
            restoreId = prefs.getString("restoreId", null)
            firstName = prefs.getString("firstName", null)
        }
        set(value) {
            prefs.edit().putString("externalId", value.externalId).putString("restoreId", value.restoreId)
                .putString("firstName", value.firstName).apply()
        }

    val userProperties: Map<String, String>
        get() = JSONObject(prefs.getString("properties", "{}")!!).let { json -> json.keys().asSequence().associateWith { json.getString(it) } }

    fun init(config: FreshchatConfig) {
        this.config = config
    }

    /** Binds the user to an id; a user seen for the first time gets a new restore id. */
    fun identifyUser(externalId: String?, restoreId: String?) {
        val known = user.takeIf { it.externalId == externalId }
        user = (known ?: FreshchatUser()).apply {
            this.externalId = externalId
            // This stub makes the restore id at once on the device, unlike Freshchat, which
            // creates it itself and announces it later by broadcast.
            this.restoreId = restoreId ?: known?.restoreId ?: UUID.randomUUID().toString()
        }
    }

    fun setUserProperties(properties: Map<String, String>) {
        prefs.edit().putString("properties", JSONObject(userProperties + properties).toString()).apply()
    }

    private fun conversationKey(tags: List<String>) = "conversation:${user.externalId}:${tags.joinToString(",")}"

    private fun read(key: String): List<Message> = JSONArray(prefs.getString(key, "[]")).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }.map { Message(it.getString("text"), it.getBoolean("fromUser"), it.getBoolean("read")) }
    }

    fun messages(tags: List<String>) = read(conversationKey(tags))

    private fun save(tags: List<String>, messages: List<Message>) {
        val array = JSONArray()
        messages.forEach { array.put(JSONObject().put("text", it.text).put("fromUser", it.fromUser).put("read", it.read)) }
        prefs.edit().putString(conversationKey(tags), array.toString()).apply()
    }

    /** The user writes into the conversation of the tags. */
    fun sendMessage(tags: List<String>, text: String) = save(tags, messages(tags) + Message(text, true, true))

    /** The conversation was shown: everything in it is read. */
    fun markRead(tags: List<String>) = save(tags, messages(tags).onEach { it.read = true })

    /** Messages of the user's conversations that the user has not seen yet. */
    val unreadCount: Int
        get() = prefs.all.keys.filter { it.startsWith("conversation:${user.externalId}:") }.sumOf { key -> read(key).count { !it.read } }

    companion object {
        /** The SDK of the app; its state lives in the app's preferences. */
        @JvmStatic
        fun getInstance(context: Context) = Freshchat(context.applicationContext)

        /** Opens the conversation screen for the options' tags. */
        @JvmStatic
        fun showConversations(context: Context, options: ConversationOptions) {
            val intent = Intent(context, ConversationActivity::class.java)
                .putStringArrayListExtra(ConversationActivity.EXTRA_TAGS, ArrayList(options.tags))
                .putExtra(ConversationActivity.EXTRA_TITLE, options.title)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Forgets the user, the properties and the conversations. */
        @JvmStatic
        fun resetUser(context: Context) {
            getInstance(context).prefs.edit().clear().apply()
        }
    }
}
