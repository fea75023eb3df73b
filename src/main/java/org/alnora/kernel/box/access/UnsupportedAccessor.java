package org.alnora.kernel.box.access;

import org.alnora.kernel.XMException;

/**
 * Thrown by a {@link XMBoxAccessor} to inform that the given access operation is not supported 
 * by any accessor interface of the underlying box.
 */
public class UnsupportedAccessor extends XMException {

	/**
	 * Carries no message or cause; its type alone tells the caller the box lacks the requested
	 * capability.
	 */
	private static final long serialVersionUID = 4386786022317722923L;
}
