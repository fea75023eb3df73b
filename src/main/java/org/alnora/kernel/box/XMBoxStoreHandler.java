package org.alnora.kernel.box;

import java.net.URI;

/**
 * Manager of a set of {@link XMBoxStore}s.
 * The implementation can choose to limit the box stores at a certain time T by limiting the containers returned via {@link #add(XMBoxStore)}. 
 * The only constraint to be taken into account is that each {@link XMBox} URI 
 * must have a corresponding {@link XMBoxStore}.
 * 
 * @see XMBoxStore
 */
public interface XMBoxStoreHandler {
	
	/**
	 * Gets a box that makes some structured knowledge available.
	 * 
	 * @param boxUri URI of the box to be retrieved.
	 * @return the requested box.
	 * @throws BoxNotFoundException if no store is able to get the specified box at the moment the method is called.
	 * @throws BoxStoreNotFoundException if a store capable of accessing the given URI is not found.
	 */
	public XMBox get(URI boxUri) throws BoxNotFoundException, BoxStoreNotFoundException;
	
	/**
	 * Gets the metadata associated with this box.
	 * 
	 * @param boxUri URI of an {@link XMBox}.
	 * @return the metadata associated to the specified URI.
	 * @throws BoxNotFoundException if no store is able to get the specified box at the moment the method is called.
	 * @throws BoxStoreNotFoundException if a store capable of accessing the given URI is not found.
	 */
	public XMBoxMetadata getMetadata(URI boxUri) throws BoxNotFoundException, BoxStoreNotFoundException;
	
	/**
	 * Adds the given {@link XMBoxStore} to this handler.
	 * @param boxStore the store to be added.
	 * @throws IllegalArgumentException if the store to be added is null, has an invalid URI info or if another store with the same URI info is already present in this handler.
	 */
	public void add(XMBoxStore boxStore);
	
	/**
	 * Removes the given {@link XMBoxStore} from this handler.
	 * @param boxStore the box store to be removed.
	 */
	public void remove(XMBoxStore boxStore);
}
