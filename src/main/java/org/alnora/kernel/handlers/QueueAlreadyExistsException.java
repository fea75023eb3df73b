package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;

/**
 * A queue with the requested name already exists.
 */
public class QueueAlreadyExistsException extends XMException {

	/**
	 * Declares no constructors, so only the implicit no-argument one exists.
	 */
	private static final long serialVersionUID = 968196408185819179L;
}
