package com.zaltero.libvoip.connection;

/**
 * A failure to connect to, or to stay connected with, the voice server.
 */
public class ConnectionException extends Exception {

    private final boolean retryable;

    public ConnectionException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
        this.retryable = false;
    }

    /**
     * Whether the failure is worth retrying.
     */
    public boolean isRetryable() {
        return retryable;
    }
}
