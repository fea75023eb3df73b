/*
 * Checked failure of an indexer; the constructors take a message, a cause, or both, and hand them
 * unchanged to XMException.
 */
package org.alnora.kernel.indexers;

import org.alnora.kernel.XMException;

/**
 * Failure of an indexer while indexing or searching.
 */
public class IndexerException extends XMException {

	private static final long serialVersionUID = 2080241222855773941L;

	public IndexerException(String message) {
		super(message);
	}

	public IndexerException(Throwable cause) {
		super(cause);
	}

	public IndexerException(String message, Throwable cause) {
		super(message, cause);
	}
}
