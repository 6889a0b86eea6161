/*
 * Abstract base whose subclasses implement process; toString prints the simple class name, "@" and
 * ObjectIds.hexAddress(this).
 */
package unnamed;

public abstract class AbstractProcessor {
    public AbstractProcessor() {
        super();
    }

    public abstract Object process(Object input);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + ObjectIds.hexAddress(this);
    }
}
