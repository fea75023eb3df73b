package org.alnora.oms.persistence;

/**
 * Thrown when a required connection parameter ("ontology.uri", "ontology.type") is absent.
 */
public class MissingParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Absent means the map holds null for the key; wrong values throw InvalidParameterException.
     */
    public MissingParameterException(String message) {
        super(message);
    }
}
