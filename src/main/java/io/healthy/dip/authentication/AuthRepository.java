/*
 * Declares phone-number sign-in as four Kotlin suspend functions, each seen from Java as a method
 * taking a Continuation and returning Object, which is either the finished result or the coroutine
 * suspension marker. Each call ends in its own result family: an abstract base with a Success and
 * a Failure subclass, the failure holding one enum member. The pincode step yields a nonce string,
 * and the login and registration calls both take a phone number with a nonce.
 */
package io.healthy.dip.authentication;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public interface AuthRepository {
    /**
     * Completes with a LoginResult; a Failure names a LoginError member, which besides network and
     * nonce errors includes four account-state outcomes.
     */
    Object authenticate(String phoneNumber, String nonce, Continuation<? super LoginResult> continuation);

    /**
     * Takes the same phone number and nonce pair as authenticate but completes with a
     * RegistrationResult, whose Success holds the same three strings as a login Success.
     */
    Object registerPatient(String phoneNumber, String nonce, Continuation<? super RegistrationResult> continuation);

    /**
     * Takes a phone number and a pincode and completes with a PinResult, whose Success carries a
     * nonce string of the kind authenticate and registerPatient accept.
     */
    Object requestNonce(String phoneNumber, String pincode, Continuation<? super PinResult> continuation);

    /**
     * Success carries no data, so callers need only check for VoidResult.Failure and its
     * NetworkError.
     */
    Object sendPincode(String phoneNumber, Continuation<? super VoidResult> continuation);

    /**
     * Its names recur in the enums below, but each enum is its own type, so NO_NETWORK_CONNECTION
     * here is not equal to the same-named constant in PinError, and nothing shown converts between
     * them.
     */
    enum NetworkError {
        NO_NETWORK_CONNECTION,
        UNKNOWN_NETWORK_ERROR,
        SERVER_ERROR,
        FATAL_SERVER_ERROR
    };

    /**
     * The four network members plus INVALID_PINCODE, which only this enum has.
     */
    enum PinError {
        INVALID_PINCODE,
        NO_NETWORK_CONNECTION,
        UNKNOWN_NETWORK_ERROR,
        SERVER_ERROR,
        FATAL_SERVER_ERROR
    }

    /**
     * Adds the two nonce members to the network ones; LoginError starts with the same six names in
     * the same order, so their ordinals line up, though the types differ.
     */
    enum RegistrationError {
        NONCE_ERROR,
        NONCE_EXPIRED,
        NO_NETWORK_CONNECTION,
        UNKNOWN_NETWORK_ERROR,
        SERVER_ERROR,
        FATAL_SERVER_ERROR
    }

    /**
     * The largest error set: the six RegistrationError names followed by four account-state
     * members.
     */
    enum LoginError {
        NONCE_ERROR,
        NONCE_EXPIRED,
        NO_NETWORK_CONNECTION,
        UNKNOWN_NETWORK_ERROR,
        SERVER_ERROR,
        FATAL_SERVER_ERROR,
        CONFLICT_MORE_THAN_ONE_PATIENT_EXISTS,
        PHONE_UNREGISTERED,
        PATIENT_CREATION_REQUIRED,
        INVITE_CODE_VALIDATION_REQUIRED
    }

    public abstract static class PinResult {
        public PinResult() {
        }

        /**
         * Kotlin-style synthetic constructor: the marker argument is ignored and only selects this
         * overload, which every subclass calls as super(null).
         */
        public PinResult(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Success extends PinResult {

            public final String nonce;

            public Success(String nonce) {
                super(null);
                this.nonce = nonce;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Success)) return false;
                Success success = (Success) o;
                // Two successes are equal when their nonces are equal; Intrinsics.areEqual also
                // counts two null values as equal.
                return Intrinsics.areEqual(nonce, success.nonce);
            }

            @Override
            public int hashCode() {
                return nonce.hashCode();
            }

            @Override
            public String toString() {
                // The printed label is sessionNonce although the field is nonce, so searches in
                // output must use that label.
                return "Success(sessionNonce=" + nonce + ")";
            }
        }

        public static final class Failure extends PinResult {

            public final PinError error;

            public Failure(PinError error) {
                super(null);
                this.error = error;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Failure)) return false;
                Failure failure = (Failure) o;
                // Enum constants are singletons, so reference comparison decides equality;
                // hashCode agrees because it uses the same constant's hash.
                return error == failure.error;
            }

            @Override
            public int hashCode() {
                return error.hashCode();
            }

            @Override
            public String toString() {
                return "Failure(error=" + error + ")";
            }
        }
    }

    public abstract static class VoidResult {
        public VoidResult() {
        }

        public VoidResult(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Success extends VoidResult {
            /**
             * Shared success value; Success does not override equals, so equality is identity and
             * a result equals INSTANCE only if it is that same object.
             */
            public static final Success INSTANCE = new Success();

            public Success() {
                super(null);
            }
        }

        /**
         * Same shape as PinResult.Failure but holding a NetworkError, the enum without nonce or
         * pincode members.
         */
        public static final class Failure extends VoidResult {
            public final NetworkError error;

            public Failure(NetworkError error) {
                super(null);
                this.error = error;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Failure)) return false;
                Failure failure = (Failure) o;
                return error == failure.error;
            }

            @Override
            public int hashCode() {
                return error.hashCode();
            }

            @Override
            public String toString() {
                return "Failure(error=" + error + ")";
            }
        }
    }

    public abstract static class RegistrationResult {
        public RegistrationResult() {
        }

        public RegistrationResult(DefaultConstructorMarker marker) {
            this();
        }

        public static final class Success extends RegistrationResult {

            public final String token;
            public final String patientId;
            public final String partner;

            public Success(String token, String patientId, String partner) {
                super(null);
                this.token = token;
                this.patientId = patientId;
                this.partner = partner;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Success)) return false;
                Success success = (Success) o;
                // All three strings must match, compared in the order token, patientId, partner
                // and stopping at the first mismatch.
                return Intrinsics.areEqual(token, success.token) &&
                        Intrinsics.areEqual(patientId, success.patientId) &&
                        Intrinsics.areEqual(partner, success.partner);
            }

            @Override
            public int hashCode() {
                // Standard 31-multiplier combination in field order, wrapping on int overflow; for
                // example, hashes 1, 2 and 3 give 31*1+2 = 33, then 31*33+3 = 1026.
                int result = token.hashCode();
                result = 31 * result + patientId.hashCode();
                result = 31 * result + partner.hashCode();
                return result;
            }

            @Override
            public String toString() {
                // Labels the token field sessionToken; the other two labels match their field
                // names.
                return "Success(sessionToken=" + token +
                        ", patientId=" + patientId +
                        ", partner=" + partner + ")";
            }
        }

        public static final class Failure extends RegistrationResult {

            public final RegistrationError error;

            public Failure(RegistrationError error) {
                super(null);
                this.error = error;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Failure)) return false;
                Failure failure = (Failure) o;
                return error == failure.error;
            }

            @Override
            public int hashCode() {
                return error.hashCode();
            }

            @Override
            public String toString() {
                return "Failure(error=" + error + ")";
            }
        }
    }

    public abstract static class LoginResult {
        public LoginResult() {
        }

        public LoginResult(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Same fields, equality and hashing as RegistrationResult.Success, but a distinct type, so
         * a login success never equals a registration success holding the same values.
         */
        public static final class Success extends LoginResult {
            public final String token;
            public final String patientId;
            public final String partner;

            public Success(String token, String patientId, String partner) {
                super(null);
                this.token = token;
                this.patientId = patientId;
                this.partner = partner;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Success)) return false;
                Success success = (Success) o;
                return Intrinsics.areEqual(token, success.token) &&
                        Intrinsics.areEqual(patientId, success.patientId) &&
                        Intrinsics.areEqual(partner, success.partner);
            }

            @Override
            public int hashCode() {
                int result = token.hashCode();
                result = 31 * result + patientId.hashCode();
                result = 31 * result + partner.hashCode();
                return result;
            }

            @Override
            public String toString() {
                return "Success(sessionToken=" + token + ", patientId=" + patientId + ", partner=" + partner + ")";
            }
        }

        /**
         * Wraps a LoginError; like the other Failure classes it equals another Failure exactly
         * when both hold the same constant.
         */
        public static final class Failure extends LoginResult {
            public final LoginError error;

            public Failure(LoginError error) {
                super(null);
                this.error = error;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Failure)) return false;
                Failure failure = (Failure) o;
                return error == failure.error;
            }

            @Override
            public int hashCode() {
                return error.hashCode();
            }

            @Override
            public String toString() {
                return "Failure(error=" + error + ")";
            }
        }
    }
}
