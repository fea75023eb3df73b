/*
 * Checked failure to create a repository, with a message and optionally the cause; the Sesame
 * connection wraps any failure during folder, file or store setup in it.
 */
package org.alnora.oms.persistence;

/**
 * Thrown when a repository cannot be created.
 */
public class OntologyCreationException extends Exception {
    private static final long serialVersionUID = 1L;

    public OntologyCreationException(String message) {
        super(message);
    }

    public OntologyCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
