package org.alnora.oms.metaknow;

/**
 * Thrown when no provenance is recorded for a statement.
 */
public class ProvenanceUnknownException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every getProvenances caller must handle a statement without provenance.
     */
    public ProvenanceUnknownException(String message) {
        super(message);
    }
}
