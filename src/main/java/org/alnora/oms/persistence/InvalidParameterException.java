package org.alnora.oms.persistence;

/**
 * Thrown when a connection parameter has a wrong value (a bad URI, an unknown repository type).
 */
public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * For a present but unusable value; an absent one gives MissingParameterException.
     */
    public InvalidParameterException(String message) {
        super(message);
    }
}
