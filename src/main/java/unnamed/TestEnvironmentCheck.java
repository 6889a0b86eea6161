/*
 * Reports whether Espresso's entry class can be loaded and boxes the result as a Boolean.
 * AppInfoProvider caches it lazily through the shared INSTANCE.
 */
package unnamed;

import kotlin.jvm.internal.Lambda;

public final class TestEnvironmentCheck extends Lambda implements ValueProvider {
    public static final TestEnvironmentCheck INSTANCE = new TestEnvironmentCheck();

    public TestEnvironmentCheck() {
        super(0);
    }

    @Override
    public Object provide() {
        boolean espressoPresent = false;
        try {
            // Class.forName also runs that class's static initializers.
            Class.forName("androidx.test.espresso.Espresso");
            espressoPresent = true;
        } catch (ClassNotFoundException e) {
            // not running under Espresso
        }
        return espressoPresent;
    }
}
