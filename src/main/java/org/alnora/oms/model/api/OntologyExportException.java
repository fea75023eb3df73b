package org.alnora.oms.model.api;

/**
 * Thrown when an ontology cannot be written out (unknown serialization language, store failure).
 */
public class OntologyExportException extends Exception {
    private static final long serialVersionUID = 1L;

    public OntologyExportException(String message) {
        super(message);
    }

    /**
     * Keeps the store or writer failure as the cause next to the message.
     */
    public OntologyExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
