/*
 * Looks up a raw resource by name in the app's own package and returns its whole text as one
 * string.
 */
package unnamed

import android.content.Context

/**
 * The app's raw text resources by name, such as the chat scripts (res/raw/chat_input_*.json).
 */
class RawStrings(private val context: Context) {
    fun getString(name: String): String {
        val id = context.resources.getIdentifier(name, "raw", context.packageName)
        // use closes the reader even when reading fails.
        return context.resources.openRawResource(id).bufferedReader().use { it.readText() }
    }
}
