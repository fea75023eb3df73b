/*
 * Exception subclassing XMException that attaches the offending source URI, so callers can tell
 * which source was refused. Each constructor forwards only message and cause to the superclass and
 * keeps the URI itself.
 */
package org.alnora.kernel.handlers;

import java.net.URI;

import org.alnora.kernel.XMException;

/**
 * Exception for when a user refers to an invalid source.
 *
 */
public class InvalidSourceException extends XMException {

	
	private static final long serialVersionUID = 9199334221856298269L;
	/**
	 * Returned unchanged by getSource and may be null.
	 */
	private final URI source;
	
	public InvalidSourceException(URI source) {
		super();
		this.source = source;
	}

	public InvalidSourceException(String message, URI source) {
		super(message);
		this.source = source;
	}

	public InvalidSourceException(Throwable cause, URI source) {
		super(cause);
		this.source = source;
	}

	public InvalidSourceException(String message, Throwable cause, URI source) {
		super(message, cause);
		this.source = source;
	}

	/**
	 * @return the source
	 */
	public URI getSource() {
		return source;
	}

}
