/*
 * Holds a custom tabs session identity made of an optional callback and an optional pending
 * intent, at least one of which is present. Equality and hashing use the pending intent whenever
 * it is set and fall back to the callback's binder otherwise, so two tokens match only when they
 * are keyed the same way.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.support.customtabs.ICustomTabsCallback;

/**
 * Identifies a custom tabs session by its callback and/or its pending intent.
 */
public class CustomTabsSessionToken {

    public final PendingIntent pendingIntent;

    public final ICustomTabsCallback customTabsCallback;

    public CustomTabsSessionToken(ICustomTabsCallback callback, PendingIntent pendingIntent) {
        // Rejecting the case with neither value keeps getBinder from throwing in equals and
        // hashCode when the pending intent is null.
        if (callback == null && pendingIntent == null) {
            throw new IllegalStateException("CustomTabsSessionToken must have either a session id or a callback (or both).");
        } else {
            this.customTabsCallback = callback;
            this.pendingIntent = pendingIntent;
        }
    }

    /**
     * Returns the binder of the callback; throws if there is no callback.
     */
    public final IBinder getBinder() {
        IInterface callback = this.customTabsCallback;
        if (callback == null) {
            throw new IllegalStateException("CustomTabSessionToken must have valid binder or pending session");
        } else {
            return callback.asBinder();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomTabsSessionToken)) {
            return false;
        } else {
            CustomTabsSessionToken other = (CustomTabsSessionToken)obj;
            // A token keyed by pending intent never equals one keyed only by callback, even if
            // their binders match.
            if ((this.pendingIntent == null) != (other.pendingIntent == null)) {
                return false;
            } else {
                return pendingIntent != null ? pendingIntent.equals(other.pendingIntent) : getBinder().equals(other.getBinder());
            }
        }
    }

    @Override
    public int hashCode() {
        return pendingIntent != null ? pendingIntent.hashCode() : getBinder().hashCode();
    }

}
