package org.alnora.kernel.httpclient;

import org.alnora.kernel.XMException;

/**
 * An HTTP request failed or did not answer 200.
 */
public class HttpClientException extends XMException {

	private static final long serialVersionUID = 892723338049442008L;

	public HttpClientException(String message) {
		super(message);
	}

	/**
	 * For a request that failed with an underlying exception; the message form suits a non-200
	 * status.
	 */
	public HttpClientException(Throwable cause) {
		super(cause);
	}
}
