// Stand-in for the Freshchat SDK's conversation screen (the SDK is not served by the registry):
// the user's conversation for the tags, kept on the device, with a field to write into it.
package com.freshchat.consumer.sdk

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class ConversationActivity : Activity() {
    private lateinit var freshchat: Freshchat
    private lateinit var tags: List<String>
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        freshchat = Freshchat.getInstance(this)
        tags = intent.getStringArrayListExtra(EXTRA_TAGS).orEmpty()
        title = intent.getStringExtra(EXTRA_TITLE) ?: "Support"
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; id = android.R.id.list }
        val input = EditText(this).apply { id = android.R.id.edit; hint = "Write a message" }
        val send = Button(this).apply { id = android.R.id.button1; text = "Send" }
        send.setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                freshchat.sendMessage(tags, text)
                input.text.clear()
                show()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(input)
            addView(send)
        })
        show()
    }

    private fun show() {
        freshchat.markRead(tags)
        list.removeAllViews()
        freshchat.messages(tags).forEach { message ->
            list.addView(TextView(this).apply { text = if (message.fromUser) "You: ${message.text}" else message.text })
        }
    }

    companion object {
        const val EXTRA_TAGS = "tags"
        const val EXTRA_TITLE = "title"
    }
}
