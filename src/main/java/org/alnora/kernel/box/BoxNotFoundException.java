package org.alnora.kernel.box;

import java.net.URI;

import org.alnora.kernel.XMException;

/**
 * Thrown when an attepmt to acces a {@link XMBox} does not succeed 
 * because the box can not be found by the concrete {@link XMBoxStoreHandler} involved. 
 */
public class BoxNotFoundException extends XMException {

	private static final long serialVersionUID = 7418659877509790504L;

	/**
	 * Kept so callers can report which URI failed; it may be null if the thrower passed null.
	 */
	private URI boxUri;

	/**
	 * The cause is kept for failures raised while a store was looking up the box.
	 */
	public BoxNotFoundException(URI boxUri, Throwable cause) {
		super(cause);
		this.boxUri = boxUri;
	}

	public BoxNotFoundException(URI boxUri) {
		this.boxUri = boxUri;
	}

	public URI getBoxUri() {
		return boxUri;
	}
}
