package io.healthy.dip.troubleshooting

/**
 * Why the troubleshooting chat runs; its name is the chat script's flowType.
 */
enum class TroubleshootingFlow {
    /** The test session ran out of time (InstructionsActivity). */
    TIMEOUT,
}
