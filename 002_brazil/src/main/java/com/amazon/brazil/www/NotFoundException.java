package com.amazon.brazil.www;

/**
 * The requested resource does not exist (HTTP 404).
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Exception cause) {
        // Reuses the cause's message, so a cause without one gives a null message.
        super(cause.getMessage(), cause);
    }
}
