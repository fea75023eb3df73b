/*
 * Checked exception that keeps the URI of the rejected index. It extends Exception directly,
 * unlike the XMException subclasses here, so a catch block for XMException does not catch it.
 */
package org.alnora.kernel.handlers;

import java.net.URI;

/**
 * Exception for when a user refers to an invalid index.
 *
 */
public class InvalidIndexException extends Exception {

	
	private static final long serialVersionUID = 3964478383225970639L;
	/**
	 * Set once by each constructor and stored without a null check.
	 */
	private final URI index;
	
	public InvalidIndexException(URI index) {
		super();
		this.index = index;
	}

	public InvalidIndexException(String message, URI index) {
		super(message);
		this.index = index;
	}

	public InvalidIndexException(Throwable cause, URI index) {
		super(cause);
		this.index = index;
	}

	public InvalidIndexException(String message, Throwable cause, URI index) {
		super(message, cause);
		this.index = index;
	}

	/**
	 * @return the index
	 */
	public URI getIndex() {
		return index;
	}

}
