package org.alnora.kernel.ontologies.reader;

import java.io.File;

import org.alnora.kernel.XMException;

/**
 * Exception that can be thrown during the ontology reading phase.
 */
public class XMOntologyReadException extends XMException {

    private static final long serialVersionUID = 3994432656559265363L;

    /**
     * Stored by the constructors that take a message. getMessage builds its text from this field,
     * the file and the cause.
     */
    private String message;
    private File ontologyFile;

    public XMOntologyReadException() {
    }

    public XMOntologyReadException(
        String message
    ) {
        super(message);
        this.message = message;
    }

    public XMOntologyReadException(
        String message, Throwable cause
    ) {
        super(message, cause);
        this.message = message;
    }

    public XMOntologyReadException(
        Throwable cause
    ) {
        super(cause);
    }

    public XMOntologyReadException(
        Throwable cause,
        File ontologyFile
    ) {
        super(cause);
        this.ontologyFile = ontologyFile;
    }

    public File getOntologyFile() {
        return this.ontologyFile;
    }

    /**
     * For message "m", file f and cause c this gives "m: Cannot read ontology from file: f. Cause:
     * " plus c's message. With none of them set it gives "Cannot read ontology."
     */
    public String getMessage() {
        return
            (this.message == null || this.message.length() == 0 ? "" : this.message + ": ") +
            "Cannot read ontology" + (this.ontologyFile != null ? " from file: " + this.ontologyFile : "") +
            "." + (getCause() != null ? " Cause: " + getCause().getMessage() : "");
    }
}
