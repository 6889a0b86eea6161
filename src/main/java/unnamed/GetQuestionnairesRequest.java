/*
 * Value object carrying one order id for a questionnaire request; equality, hash and string form
 * all follow that id.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class GetQuestionnairesRequest {
    public final String orderId;

    public GetQuestionnairesRequest(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GetQuestionnairesRequest)) {
            return false;
        }
        GetQuestionnairesRequest request = (GetQuestionnairesRequest) other;
        if (!Intrinsics.areEqual(this.orderId, request.orderId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Needs a non-null orderId; requests that are equal share an id and so share a hash.
        return this.orderId.hashCode();
    }

    @Override
    public String toString() {
        return "GetQuestionnairesRequest(orderId=" + this.orderId + ")";
    }
}
