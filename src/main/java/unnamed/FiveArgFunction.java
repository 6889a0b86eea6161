/*
 * Kotlin function type over five typed parameters returning R, declaring no methods.
 */
package unnamed;

public interface FiveArgFunction<P1, P2, P3, P4, P5, R> extends kotlin.Function<R> {
}
