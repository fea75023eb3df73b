/*
 * Marks a read failure caused by an unrecognised file format, reusing the read exception's message
 * and cause handling.
 */
package org.alnora.kernel.ontologies.reader;

public class XMOntologyUnsupportedFormatException extends XMOntologyReadException {

    private static final long serialVersionUID = -5321536074700798859L;

    public XMOntologyUnsupportedFormatException() {
    }

    public XMOntologyUnsupportedFormatException(
        String message,
        Throwable cause
    ) {
        super(message, cause);
    }
}
