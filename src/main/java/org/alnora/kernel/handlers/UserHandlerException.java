package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;

/**
 * Class UserHandlerException
 * Exception used for any error while using the User Handler
 *
 */
public class UserHandlerException extends XMException {

	/**
	 * Changing this id breaks reading exceptions serialized with the current value.
	 */
	private static final long serialVersionUID = 7603432908141229271L;

	/**
	 * Constructs an instance with no exception specified.
	 */
	public UserHandlerException() {
		// Extends XMException, so handlers catching XMException also catch user handler failures.
		super();
	}

	/**
	 * Constructs an instance with the specified exception.
	 * @param message the exception to be associated.
	 */
	public UserHandlerException(String message) {
		super(message);
	}

	/**
	 * Constructs an instance with the specified exception caught.
	 * @param cause the exception to be associated.
	 */
	public UserHandlerException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Constructs an instance with the specified exception and caught.
	 * @param message the exception to be associated.
	 * @param cause the exception to be associated.
	 */
	public UserHandlerException(String message, Throwable cause) {
		super(message, cause);
	}


}
