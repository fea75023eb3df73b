/*
 * Exception declared by the XMKAModule operations; it extends XMException and has empty, message,
 * cause and message-with-cause constructors.
 */
package org.alnora.kernel.kamodules;

import org.alnora.kernel.XMException;

public class KAModuleException extends XMException {

	private static final long serialVersionUID = -2462158563058039364L;

	public KAModuleException() {
	}

	public KAModuleException(String message) {
		super(message);
	}

	public KAModuleException(Throwable cause) {
		super(cause);
	}

	public KAModuleException(String message, Throwable cause) {
		super(message, cause);
	}
}
