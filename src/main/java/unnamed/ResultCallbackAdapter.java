/*
 * A ResultDispatcher callback that keeps the ResultTarget it was constructed with.
 */
package unnamed;

public final class ResultCallbackAdapter implements ResultDispatcher.Callback {
    public final ResultTarget target;
    public ResultCallbackAdapter(ResultTarget target) {
        this.target = target;
    }
}
