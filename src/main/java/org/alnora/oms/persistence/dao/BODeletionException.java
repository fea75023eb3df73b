package org.alnora.oms.persistence.dao;

/**
 * Thrown when a statement cannot be deleted.
 */
public class BODeletionException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a message and the underlying failure.
     */
    public BODeletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
