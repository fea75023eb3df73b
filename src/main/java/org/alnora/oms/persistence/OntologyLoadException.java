package org.alnora.oms.persistence;

/**
 * Thrown when a repository cannot be loaded, for instance because it does not exist.
 */
public class OntologyLoadException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Without a cause when no repository exists; with one when opening its stores fails.
     */
    public OntologyLoadException(String message) {
        super(message);
    }

    public OntologyLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
