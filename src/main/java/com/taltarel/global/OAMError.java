package com.taltarel.global;

/** Why an ad could not be loaded or shown. */
public class OAMError {

    /**
     * Kind and message are readable only through toString().
     */
    public enum Kind {
        /** The SSP server could not be reached, or answered with an error status. */
        REQUEST_FAILED,
        /** The server's answer held no usable ad. */
        INVALID_RESPONSE,
        /** show() was called with no ad loaded. */
        NOT_LOADED
    }

    private final Kind kind;
    private final String message;

    /**
     * The message is the server's error text, an exception string, or a fixed text.
     */
    public OAMError(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    @Override
    public String toString() {
        return "OAMError{" + kind + ": " + message + "}";
    }
}
