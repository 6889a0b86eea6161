/*
 * identityHashCode ignores any overridden hashCode, so equal but distinct objects usually print
 * different values.
 */
package unnamed;

public final class ObjectIds {
    private ObjectIds() {
    }

    /**
     * The identity hash code of the object in hexadecimal, as used in debug strings.
     */
    public static String hexAddress(Object object) {
        return Integer.toHexString(System.identityHashCode(object));
    }
}
