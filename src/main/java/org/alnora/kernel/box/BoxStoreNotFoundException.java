package org.alnora.kernel.box;

import java.net.URI;

/**
 * Thrown when an attepmt to acces a {@link XMBoxStore} does not succeed 
 * because the store can not be found by the {@link XMBoxStoreHandler} involved. 
 */
public class BoxStoreNotFoundException extends BoxNotFoundException {

	/**
	 * As a subclass, callers catching BoxNotFoundException also catch a missing store.
	 */
	private static final long serialVersionUID = 8528345049216057029L;
	
	/**
	 * Only the box URI is recorded; the store handle is derived from its path.
	 */
	public BoxStoreNotFoundException(URI boxUri) {
		super(boxUri);
	}
}
