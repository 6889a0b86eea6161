/*
 * Contract for handling a list of intents and reporting through the supplied callback.
 */
package unnamed;

import android.content.Intent;

import java.util.List;

public interface IntentHandler {
    void handleIntents(List<Intent> untappedIntents, IntentCallback intentActionCallback);
}
