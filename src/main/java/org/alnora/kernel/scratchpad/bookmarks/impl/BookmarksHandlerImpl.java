/*
 * Checks callers and bookmark URIs, then hands storage to BookmarksDao, which keys rows by URI
 * string and owner name. Most methods take a target user whose scratchpad is read or changed, and
 * a separate acting user who is the one checked through Helper.invalidUser. The short interface
 * forms pass the same user as both. A URI counts as bookmarkable when the source handler reports a
 * document for it or the shared knowledge base holds it as a resource.
 */
package org.alnora.kernel.scratchpad.bookmarks.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.scratchpad.ScratchpadException;
import org.alnora.kernel.scratchpad.bookmarks.BookmarksHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.SemUtils;

public class BookmarksHandlerImpl implements BookmarksHandler {
	private static final Log LOG = LogFactory.getLog(BookmarksHandlerImpl.class);
	
	BookmarksDao bookmarksDao;
	XMUserHandler userHandler;
	XMSourceHandler sourceHandler;
	IOntology repository;
	IKbConnection connection;
	ISessionFactory sessionFactory;

	public void setBookmarksDao(BookmarksDao bookmarksDao) {
		this.bookmarksDao = bookmarksDao;
	}

	public void setUserHandler(XMUserHandler userHandler) {
		this.userHandler = userHandler;
	}
	public void setSourceHandler(XMSourceHandler sourceHandler) {
		this.sourceHandler = sourceHandler;
	}
	public void setRepository(IOntology repository) {
		this.repository = repository;
	}
	
	public void setConnection(IKbConnection connection) {
		this.connection = connection;
	}
	public void setSessionFactory(ISessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	public void insertBookmarks(URI[] uri, XMUser insertingUser) throws InvalidUserException 
	{
		insertBookmarks(insertingUser, uri, insertingUser);
	}
	
	public void insertBookmarks(XMUser user, URI[] uri, XMUser insertingUser) throws InvalidUserException
	{
	
		// Spring's Assert throws IllegalArgumentException at once if the DAO or user handler was
		// never set, or if the URI array is null.
		Assert.notNull(bookmarksDao, "Bookmarks DAO required : check your configurations");
		Assert.notNull(userHandler,
				"XMUserHandler component required : check your configurations");
		Assert.notNull(uri, "null parameter not allowed");
		Helper.invalidUser(LOG, insertingUser, userHandler);
		
		// convert to strings
		String[] uriStrings = new String[uri.length];
		for (int i = 0; i < uriStrings.length; i++) {			
			// Every URI is checked before anything is stored. One unbookmarkable entry, including
			// a null one, aborts the whole batch with ScratchpadException, and nothing from that
			// batch is saved.
			if (!isBookmarkable(uri[i], insertingUser)) 
				throw new ScratchpadException("'" + uri[i] + "' not bookmarkable (supported URIs: xmedia docs and shared KB resources, only)");
			uriStrings[i] = uri[i].toString();
		}
		// Stored under the name of the user whose scratchpad it is, as the other methods read it.
		bookmarksDao.insertBookmarks( uriStrings, user.getName());
		

	}

	/**
	 * Only the acting user is validated. The list is read under the target user's name, in the
	 * order the DAO returns the rows.
	 */
	public URI[] listBookmarks(XMUser targetUser, XMUser user) throws InvalidUserException {
		Assert.notNull(bookmarksDao, "Bookmarks DAO required : check your configurations");
		Assert.notNull(userHandler,
				"XMUserHandler component required : check your configurations");
		
		Helper.invalidUser(LOG, user, userHandler);
		
		List<BookmarkBean> bookmarks = bookmarksDao.loadByOwner(targetUser.getName());
		URI[] retUris = new URI[bookmarks.size()];
		int i = 0;
		for (BookmarkBean bk : bookmarks) {
			try {
				retUris[i] = new URI (bk.getUri());
				// i advances only after a successful parse, so parsed URIs fill the front of the
				// array and each unparsable string leaves a null at the end. For example, three
				// rows with one bad string give two URIs followed by null.
				i++;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				
			}
		}
		return retUris;
	}
	
	public URI[] listBookmarks(XMUser user) throws InvalidUserException {
		return listBookmarks(user, user);
	}

	/**
	 * Returns null when no row, or more than one row, matches the URI and the target user's name.
	 */
	protected BookmarkBean getBookmark(XMUser targetUser, URI bookmark, XMUser user) throws InvalidUserException {
		Assert.notNull(bookmarksDao, "Bookmarks DAO required : check your configurations");
		Assert.notNull(userHandler,
				"XMUserHandler component required : check your configurations");
		Helper.invalidUser(LOG, user, userHandler);
		return bookmarksDao
				.loadByUriAndOwner(bookmark.toString(), targetUser.getName());
	}
	
	public void deleteBookmarks(XMUser targetUser, XMUser user) throws InvalidUserException {
		Assert.notNull(bookmarksDao, "Bookmarks DAO required : check your configurations");
		Assert.notNull(userHandler,
				"XMUserHandler component required : check your configurations");
		Helper.invalidUser(LOG, user, userHandler);
		bookmarksDao.deleteByOwner(targetUser.getName());
	}

	public boolean isBookmarkInScratchpad(XMUser targetUser, URI bookmark, XMUser user) throws InvalidUserException {
		return (getBookmark(targetUser, bookmark, user) != null);
	}
	public boolean isBookmarkInScratchpad(URI bookmark, XMUser user) throws InvalidUserException {
		return isBookmarkInScratchpad(user, bookmark, user);
	}
	
	/**
	 * Removing an absent bookmark is an error, not a no-op; the ScratchpadException message names
	 * the acting user.
	 */
	public void deleteBookmark(XMUser targetUser, URI bookmark, XMUser user) throws InvalidUserException
	{

		BookmarkBean bk = getBookmark(targetUser, bookmark, user);
		if (bk != null)
			bookmarksDao.delete(bk);
		else
			throw new ScratchpadException("bookmark: " + bookmark.toString()
					+ " not in scratchpad for user " + user.getName());
	}
	
	public void deleteBookmark(URI bookmark, XMUser user) throws InvalidUserException
	{
		deleteBookmark(user, bookmark, user);
	}
	public void deleteBookmarks(XMUser user) throws InvalidUserException
	{
		deleteBookmarks(user, user);
	}
	
	/**
	 * A null URI returns false without touching either store. Exceptions from the document lookup
	 * are printed, and the check falls through to the knowledge-base lookup. Any failure there is
	 * logged and counts as not bookmarkable.
	 */
	public boolean isBookmarkable(URI bookmark, XMUser user) throws InvalidUserException
	{
		if (bookmark == null) return false;
		
		// check document referenced by this bookmark
		try {
			 boolean docExists = sourceHandler.docExists(bookmark, user);
			 if (docExists) 
				 return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (SourceException e) {
			e.printStackTrace();
		}

		// check shared resouces referenced by this bookmark
		try {
			 boolean resourceExists = SemUtils.resourceExists(bookmark.toString(), repository, connection, sessionFactory);
			 if (!resourceExists) return false;
 
			 return true;

		}
		catch (Throwable e) {
			LOG.error(e);
			return false;
		}
	}
	
	public boolean isBookmarkInstanceOf(URI individual, URI targetConcept, XMUser user) throws InvalidUserException {

		if (individual == null) return false;
		
		// A document counts only when the target concept is the document class. Even then, a
		// missing document or a failed lookup still falls back to the semantic instance check
		// below.
		if (InfrastructureOntologySupport.DOC_CLASS.toString().equals(targetConcept.toString())) {
			try {
				 boolean isInstanceOf = sourceHandler.docExists(individual, user);
				 if (isInstanceOf) 
					 return true;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (SourceException e) {
				e.printStackTrace();
			}
		}
		try {
			 // Any throwable from the knowledge-base query is logged and treated as not an
			 // instance.
			 boolean isInstanceOf = SemUtils.isInstance(individual.toString(), targetConcept.toString(), repository, connection, sessionFactory);
			 if (!isInstanceOf) return false;
 
			 return true;

		}
		catch (Throwable e) {
			LOG.error(e);
			return false;
		}

	}
}
