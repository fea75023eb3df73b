package org.alnora.kernel.box;

import java.net.URI;

/**
 * A box container and generator.
 */
public interface XMBoxStore {

	/**
	 * Gets the box identified by the given URI.
	 * 
	 * @param boxUri URI of the box to be retrieved.
	 * @return the requested box.
	 * @throws BoxNotFoundException if the box can not be accessed because is invalid, private or non-existent.
	 */
	public XMBox get(URI boxUri) throws BoxNotFoundException;
	
	/**
	 * Gets the metadata associated to the given box.
	 * 
	 * @param boxUri a box URI.
	 * @return the metadata associated to the given box.
	 * @throws BoxNotFoundException if the box can not be accessed because is invalid, private or non-existent.
	 */
	public XMBoxMetadata getMetadata(URI boxUri) throws BoxNotFoundException;
	
	/**
	 * Gets the sequence of alphanumeric characters that uniquely identify this {@link XMBoxStore}
	 * among all other {@link XMBoxStore}s accessed by a {@link SimpleBoxStoreHandler}.
	 * <br>Example: localhost:8181/myapp/get-all-people
	 * <br><ul>
	 *   <li> scheme: localhost:8181</li>
	 *   <li> path: /myapp/get-all-people</li>
	 *   <li> URI: &lt;scheme&gt;/myapp/get-all-people</li>
	 * </ul>
	 * @return the string handle for this box store, or <code>null</code> if not significant.
	 */
	public String getUriPathHandle();
}
