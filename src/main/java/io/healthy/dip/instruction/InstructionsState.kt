/*
 * An immutable snapshot that the instructions screen renders from; to change what is shown, a new
 * state is built.
 */
package io.healthy.dip.instruction

import unnamed.ChatSession

/**
 * What the instructions screen shows: the chat, whether the user is signed in, and what stands in
 * the way of the camera permission.
 */
data class InstructionsState(
    val chat: ChatSession?,
    val isAuthenticated: Boolean,
    val permissionStatus: PermissionStatus?,
) {
    /**
     * Chooses between asking for the permission again and sending the user to the app's settings.
     */
    enum class PermissionStatus {
        /** Denied once: the permission can be asked for again. */
        REQUEST_UPDATE,
        /** Denied for good: only the app's settings can grant it. */
        CHANGE_SETTINGS,
    }
}
