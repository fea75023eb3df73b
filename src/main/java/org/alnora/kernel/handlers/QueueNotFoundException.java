package org.alnora.kernel.handlers;

import org.alnora.kernel.XMException;

/**
 * The named queue does not exist.
 */
public class QueueNotFoundException extends XMException {

	/**
	 * Only the implicit no-argument constructor exists; no queue name is passed along.
	 */
	private static final long serialVersionUID = 5475270654777870840L;
}
