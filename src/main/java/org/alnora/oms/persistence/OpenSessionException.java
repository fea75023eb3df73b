package org.alnora.oms.persistence;

/**
 * Thrown when a session cannot be opened on an ontology.
 */
public class OpenSessionException extends Exception {
    private static final long serialVersionUID = 1L;

    public OpenSessionException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the session from opening as its cause.
     */
    public OpenSessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
