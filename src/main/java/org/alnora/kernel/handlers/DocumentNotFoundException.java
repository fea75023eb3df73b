/*
 * Exception that records the URI of a document the handler could not find, next to an optional
 * message and cause. The four constructors differ only in which of message and cause they pass up
 * to the superclass.
 */
package org.alnora.kernel.handlers;

import java.net.URI;

import org.alnora.kernel.XMException;

/**
 * Class DocumentNotFoundException
 * Exception used when the handler cannot find a given document.
 */
public class DocumentNotFoundException extends XMException {
	
	private static final long serialVersionUID = -7623489260744487847L;
	
	/**
	 * Final and never checked, so getDocumentUri returns null if a caller passed null.
	 */
	private final URI documentUri;
	
	public DocumentNotFoundException(URI documentUri) {
		super();
		this.documentUri = documentUri;
	}

	public DocumentNotFoundException(String message, URI documentUri) {
		super(message);
		this.documentUri = documentUri;
	}
	
	public DocumentNotFoundException(Throwable cause, URI documentUri) {
		super(cause);
		this.documentUri = documentUri;
	}

	public DocumentNotFoundException(String message, Throwable cause, URI documentUri) {
		super(message, cause);
		this.documentUri = documentUri;
	}

	/**
	 * @return the documentUri
	 */
	public URI getDocumentUri() {
		return documentUri;
	}

}
