/*
 * Declares the contract for submitting a date of birth as a Kotlin suspend function, which Java
 * sees as a method taking a Continuation. Its outcome is a DobResult: either Success carrying the
 * accepted date-of-birth string, or Failure carrying one DobError kind. Both subclasses compare by
 * value.
 */
package io.healthy.dip.dob;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public interface DobRepository {

    public enum DobError {
        WRONG_DOB,
        NO_NETWORK_CONNECTION,
        UNKNOWN_NETWORK_ERROR,
        SERVER_ERROR,
        FATAL_SERVER_ERROR
    }

    public abstract class DobResult {

        public static final class Failure extends DobResult {
            public final DobError error;

            public Failure(DobError dobError) {
                super(null);
                this.error = dobError;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Failure)) {
                    return false;
                }
                Failure failure = (Failure) obj;
                // Enum constants are singletons, so an identity comparison is value equality here.
                return this.error == failure.error;
            }

            @Override
            public int hashCode() {
                return this.error.hashCode();
            }

            @Override
            public String toString() {
                return "Failure(error=" + this.error + ")";
            }
        }

        public static final class Success extends DobResult {
            public final String dateOfBirth;

            public Success(String dateOfBirth) {
                super(null);
                // A null date of birth is rejected here with an exception, so equals and hashCode
                // can rely on a non-null field.
                Intrinsics.checkNotNullParameter(dateOfBirth, "dateOfBirth");
                this.dateOfBirth = dateOfBirth;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (!(obj instanceof Success)) {
                    return false;
                }
                return Intrinsics.areEqual(this.dateOfBirth, ((Success) obj).dateOfBirth);
            }

            @Override
            public int hashCode() {
                return this.dateOfBirth.hashCode();
            }

            @Override
            public String toString() {
                return "Success(dateOfBirth=" + this.dateOfBirth + ")";
            }
        }

        public DobResult() {
        }

        /**
         * Both subclasses call this marker overload with null; it does nothing beyond what the
         * no-argument constructor does.
         */
        public DobResult(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    /**
     * Follows the Kotlin suspend convention: it returns the DobResult directly, or returns the
     * COROUTINE_SUSPENDED marker and later delivers the result through the continuation.
     */
    Object submitDateOfBirth(String dateOfBirth, Continuation<? super DobResult> continuation);
}
