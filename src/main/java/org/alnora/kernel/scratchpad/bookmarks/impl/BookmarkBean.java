package org.alnora.kernel.scratchpad.bookmarks.impl;

/**
 * A bookmarked URI of one owner; the id is assigned when the bean is first saved.
 */
public class BookmarkBean {
	/**
	 * Null until the first save; the class declares no setter for it.
	 */
	private Long id;
	private String uri;
	private String owner;
	/**
	 * Boxed, so it may be null; the class declares no getter for it.
	 */
	private Long timestamp;

	public BookmarkBean() {
	}

	public BookmarkBean(String uri, String owner, Long timestamp) {
		this.uri = uri;
		this.owner = owner;
		this.timestamp = timestamp;
	}

	public Long getId() {
		return id;
	}

	public String getUri() {
		return uri;
	}

	public String getOwner() {
		return owner;
	}
}
