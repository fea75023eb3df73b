package org.alnora.oms.model.api;

/**
 * Thrown when statements cannot be read into an ontology (unknown serialization language, bad RDF).
 */
public class OntologyImportException extends Exception {
    private static final long serialVersionUID = 1L;

    public OntologyImportException(String message) {
        super(message);
    }

    /**
     * Keeps the parser or store failure as the cause next to the message.
     */
    public OntologyImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
