package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;

/**
 * Failure of the session handler, e.g. a missing kernel session or session data.
 */
public class SessionHandlerException extends XMException {

	private static final long serialVersionUID = 8490539026135319669L;

	/**
	 * Only a message can be given; no constructor keeps a cause.
	 */
	public SessionHandlerException(String message) {
		super(message);
	}
}
