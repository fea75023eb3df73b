/*
 * Routes box lookups to registered stores keyed by their URI path handle. get and getMetadata take
 * the path of a box URI, find the store registered under exactly that string, and delegate to it.
 * Registration, removal and lookup are all synchronized on the handler, so map changes never
 * interleave with a lookup.
 */
package org.alnora.kernel.box.impl;

import java.net.URI;
import java.util.Hashtable;
import java.util.List;

import org.alnora.kernel.box.BoxNotFoundException;
import org.alnora.kernel.box.BoxStoreNotFoundException;
import org.alnora.kernel.box.XMBox;
import org.alnora.kernel.box.XMBoxMetadata;
import org.alnora.kernel.box.XMBoxStore;
import org.alnora.kernel.box.XMBoxStoreHandler;

/**
 * An {@link XMBoxStoreHandler} that looks up box stores by the path of the box URI.
 */
public class SimpleBoxStoreHandler implements XMBoxStoreHandler {
	
	/**
	 * Maps each store's path handle to the store; add keeps at most one store per handle.
	 */
	private Hashtable<String, XMBoxStore> boxStores;
	
	public SimpleBoxStoreHandler() {
		this.boxStores = new Hashtable<String, XMBoxStore>();
	}
	
	/**
	 * Registers each listed store through add, so a missing or duplicate handle throws
	 * IllegalArgumentException; a null list leaves the handler empty.
	 */
	public SimpleBoxStoreHandler(List<XMBoxStore> boxStores) {
		this();
		
		if (boxStores != null) {
			for (XMBoxStore boxStore : boxStores) {
				add(boxStore);
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.XMBoxStoreHandler#add(org.alnora.kernel.box.XMBoxStore)
	 */
	synchronized public void add(XMBoxStore boxStore) {
		if (boxStore.getUriPathHandle() == null || boxStore.getUriPathHandle().length() == 0) {
			throw new IllegalArgumentException("A box store must have a non-null non-void 'uriPathHandler'.");
		} else if (boxStores.containsKey(boxStore.getUriPathHandle())) {
			throw new IllegalArgumentException("A box store with 'uriPathHandler'='" + boxStore.getUriPathHandle() + "' already exists in this handler.");
		} else {
			boxStores.put(boxStore.getUriPathHandle(), boxStore);
		}
	}

	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.XMBoxStoreHandler#remove(org.alnora.kernel.box.XMBoxStore)
	 */
	synchronized public void remove(XMBoxStore boxStore) {
		// Removes whatever store is registered under the same handle, even a different instance.
		boxStores.remove(boxStore.getUriPathHandle());
	}
	
	private XMBoxStore getStore(URI boxUri) throws BoxStoreNotFoundException {
		XMBoxStore boxStore = boxStores.get(boxUri.getPath());
		if (boxStore == null) {
			// BoxStoreNotFoundException extends BoxNotFoundException, so callers catching the
			// latter also see a missing store.
			throw new BoxStoreNotFoundException(boxUri);
		} else {
			return boxStore;
		}
	}

	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.XMBoxStoreHandler#get(java.net.URI)
	 */
	synchronized public XMBox get(URI boxUri) throws BoxNotFoundException {
		return getStore(boxUri).get(boxUri);
	}

	/* (non-Javadoc)
	 * @see org.alnora.kernel.box.XMBoxStoreHandler#getMetadata(java.net.URI)
	 */
	synchronized public XMBoxMetadata getMetadata(URI boxUri) throws BoxNotFoundException {
		return getStore(boxUri).getMetadata(boxUri);
	}
}
