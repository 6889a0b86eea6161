/*
 * Abstract read-only entry exposing a count, a description and a label.
 */
package unnamed;

public abstract class KeyValueEntry {
    public abstract int getCount();

    public abstract String getDescription();

    public abstract String getLabel();
}
