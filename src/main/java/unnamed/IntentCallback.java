package unnamed;

/**
 * Receiver of the outcome of IntentHandler.handleIntents.
 */
public interface IntentCallback {
}
