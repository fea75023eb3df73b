/*
 * Holds a box's URI, owner, title and description as a mutable bean, with value equality and a
 * matching hash built from all four fields.
 */
package org.alnora.kernel.box;

import java.net.URI;

/**
 * Meta information that described {@link XMBox}s and their capabilities.
 * 
 * @see XMBox
 */
public class XMBoxMetadata {
	
	private URI uri;
	private String description;
	private URI owner;
	/**
	 * Starts as the empty string because equals and hashCode call methods on the title without a
	 * null check, so it must stay non-null.
	 */
	private String title = "";
	
	public URI getUri() {
		return uri;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public URI getOwner() {
		return owner;
	}
	
	public void setOwner(URI owner) {
		this.owner = owner;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Uri, owner and description may be null and are compared null-safely.
	 */
	public boolean equals(Object obj) {
		boolean areEqual = false;
		
		if (obj != null && obj instanceof XMBoxMetadata) {
			XMBoxMetadata target = (XMBoxMetadata)obj;
			// Each of uri, owner and description counts as equal when both sides are null or when
			// equals holds; title is compared directly.
			areEqual =
				((getUri() != null)?getUri().equals(target.getUri()):target.getUri() == null) && 
				((getOwner() != null)?getOwner().equals(target.getOwner()):target.getOwner() == null) && 
				getTitle().equals(target.getTitle()) &&
				((getDescription() != null)?getDescription().equals(target.getDescription()):target.getDescription() == null);
		}
		
		return areEqual;
	}
	
	public int hashCode() {
		// Sums the four field hashes, counting a null field as 0, so any two objects that equals
		// accepts get the same hash.
		return ((getUri() != null)?getUri().hashCode():0) + ((getOwner() != null)?getOwner().hashCode():0) + getTitle().hashCode() + ((getDescription() != null)?getDescription().hashCode():0);
	}
}
