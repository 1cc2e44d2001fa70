package com.amazon.brazil.pkgcacher;

/**
 * A package or component could not be cached.
 */
public class CachingException extends RuntimeException {

    /**
     * The serial version is fixed, so serialized forms of this exception stay compatible while its
     * fields do not change.
     */
    private static final long serialVersionUID = 1L;

    public CachingException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it shows in the stack trace.
     */
    public CachingException(String message, Throwable cause) {
        super(message, cause);
    }
}
