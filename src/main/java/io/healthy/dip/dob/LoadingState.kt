package io.healthy.dip.dob

/** Whether a date of birth is being checked, or the check could not be made. */
enum class LoadingState { IDLE, LOADING, FAILED }
