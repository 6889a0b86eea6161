package unnamed;

/**
 * Key of one entry of a KeyedContext; keys match by identity.
 */
public final class ContextKey {
}
