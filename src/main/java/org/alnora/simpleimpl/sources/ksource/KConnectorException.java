package org.alnora.simpleimpl.sources.ksource;

import org.alnora.kernel.XMException;

/**
 * Exception thrown by K@Connector.
 */
public class KConnectorException extends XMException {

    /**
     * Fixed serial version keeps serialized instances of this exception compatible between builds.
     */
    private static final long serialVersionUID = 4841929361353846689L;

    /**
     * Empty constructor.
     */
    public KConnectorException() {
        super();
    }

    /**
     * Throw an exception with the specified message.
     *
     * @param message the specified message.
     */
    public KConnectorException(String message) {
        super(message);
    }
/**
     * Throw an exception.
     *
     * @param cause the throwable cause.
     */
    public KConnectorException(Throwable cause) {
        // Used by the connector to wrap an HttpException or IOException raised during a download.
        super(cause);
    }

	/**
	 * Throw an exception with the specified message.
	 *
	 * @param message the message to put in the exception.
	 * @param cause the throwable cause.
	 */
	public KConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
