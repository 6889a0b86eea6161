package io.healthy.dip.troubleshooting

/**
 * Why the troubleshooting chat opens; its name is the chat's flowType.
 */
enum class TroubleshootingFlow {
    /** The scan session ran out of time. */
    TIMEOUT,
}
