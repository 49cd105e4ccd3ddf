package com.hp.sdn.app.sentinel.exceptions;

/**
 * Thrown when a request cannot be completed; the reason selects the HTTP status.
 */
public class CompletionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Why a request could not be completed. */
    public enum FailureReason {
        OTHER, PERSISTENCE, INVALID, CONFLICT
    }

    private final FailureReason reason;

    public CompletionException(FailureReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public FailureReason getReason() {
        return reason;
    }
}
