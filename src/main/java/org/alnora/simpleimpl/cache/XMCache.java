package org.alnora.simpleimpl.cache;

import java.io.InputStream;
import java.net.URI;

import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;

/**
 * A cache of streams keyed by URI. Every operation needs a user that the implementation checks.
 */
public interface XMCache {

	/**
	 * Persist a data resource
	 * @param resourceUri URI of the cached resource
	 * @param resource Cached resource
	 * @param user Security token
	 * @throws XMException an exception
	 * @throws InvalidUserException an exception
	 */
	public void save(URI resourceUri, InputStream resource, XMUser user) throws InvalidUserException, XMException;

	/**
	 * Retrieve a data resource
	 * @param resourceUri URI of the cached resource
	 * @param user Security token
	 * @return Cached resource
	 * @throws XMException an exception
	 * @throws InvalidUserException an exception
	 */
	public InputStream get(URI resourceUri, XMUser user) throws InvalidUserException, XMException;

	/**
	 * Drop cache
	 * @param user Security token
	 * @throws XMException an exception
	 * @throws InvalidUserException an exception
	 */
	public void clean(XMUser user) throws InvalidUserException, XMException;
}
