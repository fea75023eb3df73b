/*
 * Stores bookmark beans through a Hibernate template built from the injected session factory, so
 * setSessionFactory must run before any other method. Bookmarks are keyed by URI string and owner
 * name. Batch inserts give every new bean one shared time and pass each bean through
 * createOrUpdate, which skips any pair that is already stored.
 */
package org.alnora.kernel.scratchpad.bookmarks.impl;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class BookmarksDao {
	private HibernateTemplate hibernateTemplate;

	public BookmarksDao() {
	}
	
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.hibernateTemplate = new HibernateTemplate(sessionFactory);
	}

	/**
	 * A bean whose URI and owner already match a stored row is left untouched. Otherwise it is
	 * saved when no row has its id, and updated when one does.
	 */
	public void createOrUpdate(BookmarkBean bookmark) {
		BookmarkBean stored = loadByUriAndOwner(bookmark.getUri(), bookmark.getOwner());
		if (stored != null)
			return;
		stored = loadById(bookmark.getId());
		if (stored == null)
			hibernateTemplate.save(bookmark);
		else
			hibernateTemplate.update(bookmark);
	}

	public BookmarkBean loadById(Long id) {
		List<BookmarkBean> results = hibernateTemplate.find(
				"from org.alnora.kernel.scratchpad.bookmarks.impl.BookmarkBean bk where bk.id=?",
				id);
		// Zero matches and several matches both return null, so a caller cannot tell a missing row
		// from a duplicate.
		if (results.size() == 1)
			return results.get(0);
		else
			return null;
	}

	// TODO: check if returning null is the best idea
	public BookmarkBean loadByUriAndOwner(String uri, String owner) {
		List<BookmarkBean> results = hibernateTemplate
				.find(
						"from org.alnora.kernel.scratchpad.bookmarks.impl.BookmarkBean bk where bk.uri=? and bk.owner=?",
						new Object[] { uri, owner });
		if (results.size() == 1)
			return results.get(0);
		else
			return null;
	}

	public void delete(BookmarkBean bookmark) {
		if (bookmark != null)
			hibernateTemplate.delete(bookmark);
	}

	/**
	 * A null owner deletes nothing, rather than being passed on as a query parameter.
	 */
	public void deleteByOwner(String owner) {
		if (owner != null)
			hibernateTemplate.deleteAll(loadByOwner(owner));
	}

	public List<BookmarkBean> loadByOwner(String owner) {
		return hibernateTemplate
				.find(
						"from org.alnora.kernel.scratchpad.bookmarks.impl.BookmarkBean bk where bk.owner=?",
						owner);
	}

	public void insertBookmarks(String[] uris, String owner) {
		// The time is read once before the loop, so every bean in one batch carries the same
		// value.
		Long now = System.currentTimeMillis();
		for (int i = 0; i < uris.length; i++) {
			String uri = uris[i];
			BookmarkBean bk = new BookmarkBean(uri.toString(), owner, now);
			createOrUpdate(bk);
		}
	}

	public void insertBookmark(String uri, String owner) {
		insertBookmarks(new String[] { uri }, owner);

	}
}
