/*
 * Generic holder parameterized by key and value types, with no members.
 */
package unnamed;

public final class TypedCache<K, V> {
}
