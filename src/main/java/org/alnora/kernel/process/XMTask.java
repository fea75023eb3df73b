/*
 * Holds a process task as plain data, with the URI and owner kept internally as strings and turned
 * into java.net.URI on each read. Equality compares URI, owner, due date, title and description,
 * and hashCode sums hashes of the same parts. HibernateTaskHandler persists these objects and
 * queries them by the owner string.
 */
package org.alnora.kernel.process;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * DTO for representing process tasks.
 * 
 */
public class XMTask {

	/**
	 * No setter for this field exists in this class; it is stored as text and parsed on every call
	 * to getUri.
	 */
	private String uri;
	private String title = "";
	private String description = "";
	/**
	 * -1 marks an unset due date; equals treats any negative value as unset, so -1 and -5 compare
	 * equal.
	 */
	private long dueDate = -1;
	private String owner = null;
	
    public long getDueDate() {
        return dueDate;
    }
    
	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}    
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Null stays null; malformed text throws an unchecked RuntimeException wrapping
	 * URISyntaxException, so getUri and getOwner can fail when read.
	 */
	private URI buildUri(String uriValue) {
		URI uri = null;
		if (uriValue != null) {
			try {
				uri = new URI(uriValue);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		return uri;
	}
	
	private String getUriValue(URI uri) {
		
		return (uri != null) ? uri.toString() : null;
		
	}
	
	public URI getUri() {
		return 	buildUri(uri);
	}
	
	public URI getOwner() {
		return buildUri(owner);
	}
	
	public void setOwner(URI owner) {
		this.owner = getUriValue(owner);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		
		boolean areEqual = false;

		if (obj != null && obj instanceof XMTask) {
			
            XMTask target = (XMTask)obj;
            
            areEqual = 
            	(
            		(getUri() != null) 
            		? getUri().equals(target.getUri()) 
            		: target.getUri() == null			
            	)
            	&&
            	(
            		(getOwner() != null) 
            		? getOwner().equals(target.getOwner())
            		: target.getOwner() == null			
            	)
				&&
            	(
            			(getDueDate() >= 0)
            			? getDueDate() == target.getDueDate()
            			: target.getDueDate() < 0		
				)
				&&
            	getTitle().equals(target.getTitle())
            	&&
            	getDescription().equals(target.getDescription());
            	
		}
		
		return areEqual;
		
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		
		// Zero and negative due dates add nothing; a positive one is cast to int and keeps only
		// its low 32 bits, so 4294967297 adds 1.
		return 			
				
			(
		    		(getUri() != null) 
		    		? getUri().hashCode() 
		    		: 0			
			) +  
					
			(
		    		(getOwner() != null) 
		    		? getOwner().hashCode()
		    		: 0				
			) +
			
			(
		    		(getDueDate() > 0) 
		    		? (int)getDueDate()
		    		: 0
			) +
			
			getTitle().hashCode() + 
			
			getDescription().hashCode();
		
	}
}
