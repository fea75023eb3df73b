package org.alnora.oms.persistence.dao;

/**
 * Thrown when a statement cannot be inserted.
 */
public class BOInsertionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a message and the underlying failure.
     */
    public BOInsertionException(String message, Throwable cause) {
        super(message, cause);
    }
}
