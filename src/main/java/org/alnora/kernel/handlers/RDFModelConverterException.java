package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;

/**
 * Class RDFModelConverterException
 * Exception used by model converters
 */
public class RDFModelConverterException extends XMException {

	/**
	 * Changing this id breaks reading exceptions serialized with the current value.
	 */
	private static final long serialVersionUID = 2039891254886565030L;

	/**
     * Constructs an instance with no exception specified.
     */
    public RDFModelConverterException() {
        // Extends XMException, so handlers catching XMException also catch converter failures.
        super();
    }

    /**
     * Constructs an instance with the specified exception.
     * @param message the exception to be associated.
     */
    public RDFModelConverterException(String message) {
        super(message);
    }

    /**
     * Constructs an instance with the specified exception caught.
     * @param cause the exception to be associated.
     */
    public RDFModelConverterException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Constructs an instance with the specified exception and caught.
     * @param message the exception to be associated.
     * @param cause the exception to be associated.
     */
    public RDFModelConverterException(String message, Throwable cause) {
        super(message, cause);
    }

}
