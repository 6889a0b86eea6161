/*
 * Declares two accessors only; implementations decide what active means and which instance holds
 * the state.
 */
package unnamed;

/**
 * A state that is still running: whether it is active, and the instance that holds it.
 */
public interface IncompleteState {
    boolean isActive();

    IncompleteState getInstance();
}
