package org.alnora.kernel.dto;

import org.alnora.kernel.XMException;

/**
 * XMException for DTO classes.
 */
public class DTOException extends XMException {

    /**
     * Fixed serialization id, so serialized instances stay readable while the class shape stays
     * compatible; changing it makes older serialized forms fail to load.
     */
    private static final long serialVersionUID = -3829221504856994784L;

    /**
     * Constructs a DTOException with no detail message.
     */
    public DTOException() {
    }

    /**
     * Constructs a DTOException with the specified detail message.
     * 
     * @param message the detail message.
     */
    public DTOException(String message) {
        // The message is passed straight up to XMException and read back from there.
        super(message);
    }

    /**
     * Constructs a DTOException with the specified root cause.
     * 
     * @param cause the root cause.
     */
    public DTOException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a DTOException with the specified detail message and root cause.
     * 
     * @param message the detail message.
     * @param cause the root cause.
     */
    public DTOException(String message, Throwable cause) {
        super(message, cause);
    }
}
