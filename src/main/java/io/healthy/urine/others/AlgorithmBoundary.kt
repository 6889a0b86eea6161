/*
 * Names the conditions under which a stick can't be read; being serializable with no custom names,
 * each constant is encoded by its name.
 */
package io.healthy.urine.others

import kotlinx.serialization.Serializable

/**
 * The boundary condition the on-device algorithm reports when it cannot read a stick.
 */
@Serializable
enum class AlgorithmBoundary {
    COLOR_CHECKER,
    BRIGHTNESS,
    NORMALIZER_CHECKER,
    SHARPNESS,
    STICK_BNB,
    WET_STICK,
    STICK_DISTANCE,
    REFLECTION,
    STRIP_SHADOWS,
    STICK_SHADOWS,
    STICK_FACE_DOWN,
    UNKNOWN,
}
