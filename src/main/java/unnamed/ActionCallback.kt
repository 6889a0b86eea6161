package unnamed

/**
 * A one-argument callback. Kotlin assigns lambdas to it and calls it as `cb(x)`; Java implements
 * `kotlin.jvm.functions.Function1` for it.
 */
typealias ActionCallback<P, R> = (P) -> R
