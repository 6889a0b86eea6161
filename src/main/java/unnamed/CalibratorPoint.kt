package unnamed

/**
 * A point the scanner found, in view coordinates; first marks the first point of a frame.
 */
data class CalibratorPoint(val x: Float, val y: Float, val first: Boolean)
