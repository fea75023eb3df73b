/*
 * Checked failure of the event handler, carrying only a message that is passed up to XMException.
 */
package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;

/**
 * Failure of the event handler.
 */
public class EventHandlerException extends XMException {

	private static final long serialVersionUID = 7674918311415852851L;

	public EventHandlerException(String message) {
		super(message);
	}
}
