/*
 * Exception that keeps the source URI and external identifier of a document that could not be
 * created, alongside the usual optional message and cause. Callers read the clash back through the
 * two getters instead of parsing the message text.
 */
package org.alnora.kernel.handlers;

import java.net.URI;

import org.alnora.kernel.XMException;

/**
 * Exception for when a user tries to create a document with an identifier that already exists.
 *
 */
public class DocumentAlreadyExistsException extends XMException {

	
	private static final long serialVersionUID = -4372349471040382694L;
	/**
	 * Both fields are final and assigned once by every constructor, with no null check, so either
	 * getter may return null if the caller passed null.
	 */
	private final URI source;
	private final String externalId;
	
	public DocumentAlreadyExistsException(URI source, String externalId) {
		super();
		this.source = source;
		this.externalId = externalId;
	}

	public DocumentAlreadyExistsException(String message, URI source, String externalId) {
		super(message);
		this.source = source;
		this.externalId = externalId;
	}
	
	public DocumentAlreadyExistsException(String message, URI source) {
		super(message);
		this.source = source;
		// With no external identifier supplied, getExternalId returns the empty string here rather
		// than null.
		this.externalId = "";
	}

	public DocumentAlreadyExistsException(Throwable cause, URI source, String externalId) {
		super(cause);
		this.source = source;
		this.externalId = externalId;
	}

	public DocumentAlreadyExistsException(String message, Throwable cause, URI source, String externalId) {
		super(message, cause);
		this.source = source;
		this.externalId = externalId;
	}

	/**
	 * @return the source
	 */
	public URI getSource() {
		return source;
	}

	/**
	 * @return the externalId
	 */
	public String getExternalId() {
		return externalId;
	}


}
