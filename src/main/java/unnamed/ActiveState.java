package unnamed;

/**
 * Marker for the active state.
 */
public final class ActiveState implements CompletionState {

    /**
     * The class has no state, so this single shared instance serves for every use.
     */
    public static final ActiveState INSTANCE = new ActiveState();

    @Override
    public String toString() {
        return "Active";
    }

}
