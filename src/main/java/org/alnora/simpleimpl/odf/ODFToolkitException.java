/*
 * Error type of the ODF classes, thrown for example by ODFImage.getPicture; it is an XMException,
 * and each constructor passes its message and cause straight through.
 */
package org.alnora.simpleimpl.odf;

import org.alnora.kernel.XMException;

public class ODFToolkitException extends XMException {
	private static final long serialVersionUID = -2772798315682490792L;

	public ODFToolkitException() {
		super();
	}

	public ODFToolkitException(String message) {
		super(message);
	}

	public ODFToolkitException(Throwable cause) {
		super(cause);
	}

	public ODFToolkitException(String message, Throwable cause) {
		super(message, cause);
	}
}
