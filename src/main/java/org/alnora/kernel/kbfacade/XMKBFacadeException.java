/*
 * Exception that XMKBFacadeImpl throws for a statement that does not exist or a provenance it
 * cannot determine; it extends XMException with four constructors.
 */
package org.alnora.kernel.kbfacade;

import org.alnora.kernel.XMException;

public class XMKBFacadeException extends XMException {
	private static final long serialVersionUID = -1344157231626821153L;

	public XMKBFacadeException() {
	}

	public XMKBFacadeException(String message) {
		super(message);
	}

	public XMKBFacadeException(Throwable cause) {
		super(cause);
	}

	public XMKBFacadeException(String message, Throwable cause) {
		super(message, cause);
	}
}
