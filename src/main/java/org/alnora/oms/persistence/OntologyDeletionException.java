package org.alnora.oms.persistence;

/**
 * Thrown when a repository cannot be deleted, for instance because it is still open.
 */
public class OntologyDeletionException extends Exception {
    private static final long serialVersionUID = 1L;

    public OntologyDeletionException(String message) {
        // Used without a cause when the repository is still open or does not exist.
        super(message);
    }

    public OntologyDeletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
