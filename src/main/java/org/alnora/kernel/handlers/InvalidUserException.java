/*
 * Exception that attaches the XMUser whose request was refused, so a caller can inspect that
 * user's name, URI or token while handling the failure.
 */
package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMUser;

/**
 * Exception for when an invalid user tries to use a handler.
 *
 */
public class InvalidUserException extends XMException {
	
	private static final long serialVersionUID = 3225291471006585224L;
	/**
	 * Holds a reference to the caller's XMUser object, not a snapshot, so later setter calls on
	 * that user show through getUser.
	 */
	private final XMUser user;
	
	public InvalidUserException(XMUser user) {
		super();
		this.user = user;
	}

	public InvalidUserException(String message, XMUser user) {
		super(message);
		this.user = user;
	}

	public InvalidUserException(Throwable cause, XMUser user) {
		super(cause);
		this.user = user;
	}

	public InvalidUserException(String message, Throwable cause, XMUser user) {
		super(message, cause);
		this.user = user;
	}

	/**
	 * @return the user
	 */
	public XMUser getUser() {
		return user;
	}

}
