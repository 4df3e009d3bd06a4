package com.zaltero.libvoip.connection;

/**
 * A failure to connect to, or to stay connected with, the voice server.
 */
public class ConnectionException extends Exception {

    private final boolean code;

    public ConnectionException(String message, boolean code) {
        super(message);
        this.code = code;
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
        this.code = false;
    }

    /**
     * Whether the failure is worth retrying.
     */
    public boolean getCode() {
        return code;
    }
}
