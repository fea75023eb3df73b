package org.alnora.kernel.scratchpad.bookmarks.impl;

/**
 * A bookmarked URI of one owner; the id is assigned when the bean is first saved.
 */
public class BookmarkBean {
	private Long id;
	private String uri;
	private String owner;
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

	public void setId(Long id) {
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
}
