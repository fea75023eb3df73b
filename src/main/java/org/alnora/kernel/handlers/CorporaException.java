package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;

/**
 * Class CorporaException
 * Exception used for any new error while using the Corpora Handler
 *
 */
public class CorporaException extends XMException {

	/**
	 * Changing this id breaks reading exceptions serialized with the current value.
	 */
	private static final long serialVersionUID = 6450498034216350097L;

	/**
	 * Constructs an instance with no exception specified.
	 */
	public CorporaException() {
		// Base type for corpora handler errors; catching it also catches CorpusNotFoundException
		// and the corpus document exceptions.
		super();
	}

	/**
	 * Constructs an instance with the specified exception.
	 * @param message the exception to be associated.
	 */
	public CorporaException(String message) {
		super(message);
	}

	/**
	 * Constructs an instance with the specified exception caught.
	 * @param cause the exception to be associated.
	 */
	public CorporaException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Constructs an instance with the specified exception and caught.
	 * @param message the exception to be associated.
	 * @param cause the exception to be associated.
	 */
	public CorporaException(String message, Throwable cause) {
		super(message, cause);
	}


}
