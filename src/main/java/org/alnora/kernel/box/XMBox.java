package org.alnora.kernel.box;

import java.net.URI;

/**
 * A container for structured XMedia information.
 * 
 * @see XMBoxStore
 */
public abstract class XMBox {
	
	/**
	 * URI that uniquely identifies this box. This cannot be modified and is guaranteed to be unique wrt URI of all other boxes.
	 * 
	 * @return the URI of this box.
	 */
	public abstract URI getUri();
	
	/**
	 * Gets the metadata linked to this {@link XMBox}.
	 * @return the metadata for this box.
	 */
	public abstract XMBoxMetadata getMetadata();
}
