package org.alnora.oms.persistence.dao;

/**
 * Thrown when a session cannot hand out a DAO (for instance because it is closed).
 */
public class DaoUnavailableException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Message only; the reason, such as a closed session, goes into the text.
     */
    public DaoUnavailableException(String message) {
        super(message);
    }
}
