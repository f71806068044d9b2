package com.meltarix.portal.mobilemessenger.gateway.registration;

/**
 * A failed registration step: the kind of failure, the HTTP status (0 or -1 when there is none)
 * and, for a refused registration, the state that tells why.
 */
public class RegistrationError extends Exception {

    public enum Kind {
        NETWORK,
        HTTP,
        UNEXPECTED,
        REGISTRATION
    }

    private final Kind kind;
    private final int status;
    private final RegistrationState registrationState;

    public RegistrationError(Kind kind, int status, Throwable cause, RegistrationState registrationState) {
        super(kind + " " + status + (registrationState == null ? "" : " " + registrationState), cause);
        this.kind = kind;
        this.status = status;
        this.registrationState = registrationState;
    }

    public Kind getKind() {
        return kind;
    }

    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    public int getHttpStatusCode() {
        return status;
    }
}
