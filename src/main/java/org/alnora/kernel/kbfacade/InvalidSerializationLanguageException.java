/*
 * Exception extending XMException, with message, cause and message-plus-cause constructors but no
 * no-argument one, so every construction passes a message or a cause.
 */
package org.alnora.kernel.kbfacade;

import org.alnora.kernel.XMException;

public class InvalidSerializationLanguageException extends XMException {

	private static final long serialVersionUID = 4353396911882764792L;

	public InvalidSerializationLanguageException(String errorMessage) {
        super(errorMessage);
    }

    public InvalidSerializationLanguageException(Throwable cause) {
        super(cause);
    }

    public InvalidSerializationLanguageException(String message, Throwable cause) {
        super(message, cause);
    }
}
