package org.alnora.kernel.box.access;

import org.alnora.kernel.XMException;

/**
 * General exception thrown by box accessors such as {@link TabularAccessor} who find a problem during their access.
 * The term "access" is used here in its widest sense, that is, physical access and interaction when
 * required per access protocol and access permission to the XM kernel.
 */
public class BoxAccessException extends XMException {

	private static final long serialVersionUID = -6517854672515663287L;

	/**
	 * Wraps the underlying failure of a TabularAccessor or SparqlXmlAccessor call.
	 */
	public BoxAccessException(Throwable cause) {
		super(cause);
	}
}
