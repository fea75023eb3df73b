/*
 * Exception extending XMException that is built from a message, a cause, or both; it has no empty
 * constructor.
 */
package org.alnora.kernel.kbfacade;

import org.alnora.kernel.XMException;

public class RDFHandlerException extends XMException {

	private static final long serialVersionUID = -8440994367948619826L;

	public RDFHandlerException(String errorMessage) {
        super(errorMessage);
    }

    public RDFHandlerException(Throwable cause) {
        super(cause);
    }

    public RDFHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
