/*
 * Declares the per-user bookmark scratchpad: adding, listing, checking and removing bookmarked
 * URIs, plus tests of whether a URI may be bookmarked or is an instance of a concept. Every
 * operation can reject its user with InvalidUserException.
 */
package org.alnora.kernel.scratchpad.bookmarks;

import java.net.URI;

import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;

public interface BookmarksHandler {

	void insertBookmarks(URI[] uri, XMUser insertingUser) throws InvalidUserException;
	
	URI[] listBookmarks(XMUser user) throws InvalidUserException;
	
	void deleteBookmarks(XMUser user) throws InvalidUserException;
	
	boolean isBookmarkInScratchpad(URI bookmark, XMUser user) throws InvalidUserException;
	
	boolean isBookmarkable(URI bookmark, XMUser user) throws InvalidUserException;
	boolean isBookmarkInstanceOf(URI individual, URI targetConcept, XMUser insertingUser) throws InvalidUserException;
	
	public void deleteBookmark(URI bookmark, XMUser user) throws InvalidUserException;
}
