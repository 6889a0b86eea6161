/*
 * Adapts a provide() method to Kotlin's Function0, so invoke() returns provide().
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public interface ValueProvider<R> extends Function0<R> {
    R provide();

    @Override
    default R invoke() {
        return provide();
    }
}
