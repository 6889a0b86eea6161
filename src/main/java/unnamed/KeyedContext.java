/*
 * Wraps each value of the given map in a ContextEntry inside a map of its own, so later changes to
 * the source map are not seen; findEntry then looks entries up by key.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A context of elements stored by key.
 */
public class KeyedContext {
    private final Map<ContextKey, ContextEntry> entries = new HashMap<>();

    public KeyedContext(Map<ContextKey, ?> elements) {
        for (Map.Entry<ContextKey, ?> element : elements.entrySet()) {
            entries.put(element.getKey(), new ContextEntry(element.getValue()));
        }
    }

    /**
     * The entry stored under the key, or null when there is none.
     */
    public ContextEntry findEntry(ContextKey key) {
        return entries.get(key);
    }
}
