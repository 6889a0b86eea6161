/*
 * Lists the restart actions and maps a one-based number to a constant's name.
 */
package io.healthy.dip.opening

/**
 * What the opening screen does after a restart (the "restartAction" extra).
 */
enum class RestartActions {
    Restart, ShowSurvey, ShowIntro;

    /**
     * A number outside 1 to 3 throws ArrayIndexOutOfBoundsException.
     */
    companion object {
        /** 1 is Restart, 2 ShowSurvey, 3 ShowIntro. */
        @JvmStatic
        fun nameOf(number: Int) = values()[number - 1].name
    }
}
