package org.alnora.kernel.sources;

import org.alnora.kernel.XMException;

/**
 * Failure of a document source: reading, metadata or source configuration.
 */
public class SourceException extends XMException {

	private static final long serialVersionUID = 8842514861359412280L;

	public SourceException(String message) {
		super(message);
	}

	/**
	 * For wrapping an underlying failure when no extra message is added.
	 */
	public SourceException(Throwable cause) {
		super(cause);
	}
}
