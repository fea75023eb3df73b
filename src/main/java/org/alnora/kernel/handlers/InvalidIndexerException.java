/*
 * Checked exception, built like the index variant, that carries the URI of the indexer a request
 * referred to. Because it extends Exception directly, handlers that catch only XMException will
 * not intercept it.
 */
package org.alnora.kernel.handlers;

import java.net.URI;

/**
 * Exception for when a user refers to an invalid indexer.
 *
 */
public class InvalidIndexerException extends Exception {

	private static final long serialVersionUID = 6101484831928958769L;
	/**
	 * Final, so the indexer URI cannot change after construction, and a null argument is kept as
	 * passed.
	 */
	private final URI indexer;
	
	public InvalidIndexerException(URI indexer) {
		super();
		this.indexer = indexer;
	}

	public InvalidIndexerException(String message, URI indexer) {
		super(message);
		this.indexer = indexer;
	}

	public InvalidIndexerException(Throwable cause, URI indexer) {
		super(cause);
		this.indexer = indexer;
	}

	public InvalidIndexerException(String message, Throwable cause, URI indexer) {
		super(message, cause);
		this.indexer = indexer;
	}

	/**
	 * @return the indexer
	 */
	public URI getIndexer() {
		return indexer;
	}

}
