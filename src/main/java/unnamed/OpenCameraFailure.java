/*
 * Error value for a failed camera open, made of a fixed message, a caller-supplied description, an
 * optional context message and a metadata map. The map is built from the description at
 * construction. equals and hashCode both use only description and contextMessage, so they agree
 * with each other.
 */
package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class OpenCameraFailure implements ErrorInfo {
    public final String description;
    public final String contextMessage;

    public final String defaultMessage = "Couldn't complete openCamera!";
    public final Map<String, Object> metadata;

    public OpenCameraFailure(String description, String contextMessage) {
        this.description = description;
        this.contextMessage = contextMessage;
        // Built once with the single key "description"; contextMessage is left out, and every
        // getMetadata call returns this same map.
        this.metadata = MapsKt.mapOf(new Pair<>("description", this.description));
    }

    @Override
    public String getMessage() {
        return defaultMessage;
    }


    @Override
    public String getContextMessage() {
        return contextMessage;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpenCameraFailure)) {
            return false;
        }
        OpenCameraFailure failure = (OpenCameraFailure) other;
        if (!Intrinsics.areEqual(this.description, failure.description)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.contextMessage, failure.contextMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return this.metadata;
    }

    @Override
    public int hashCode() {
        // description must be non-null here, because it is dereferenced directly.
        int hashCode = this.description.hashCode() * 31;
        String message = this.contextMessage;
        // A null contextMessage adds 0; for example, description "x" (hash 120) with a null
        // context gives 120 * 31 = 3720.
        return hashCode + (message == null ? 0 : message.hashCode());
    }

    @Override
    public String toString() {
        return "OpenCameraFailed(description=" + this.description + ", contextMessage=" + this.contextMessage + ")";
    }
}
