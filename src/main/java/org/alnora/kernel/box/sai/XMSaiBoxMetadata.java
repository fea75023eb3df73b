/*
 * Describes a search-and-index box as a query string plus index, owner and box URIs. The URIs are
 * kept as strings, which suits serialization, and are rebuilt into URI objects on every read, so
 * each URI getter returns a fresh object.
 */
package org.alnora.kernel.box.sai;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.alnora.kernel.box.XMBoxMetadata;

public class XMSaiBoxMetadata extends XMBoxMetadata implements Serializable{
    private static final long serialVersionUID = 6806277727111784122L;
    
    private String query = "";
    
    private String indexValue = "";
    
    private String uri = "";
    
    private String ownerValue = "";
    
    /**
     * A malformed stored string surfaces as an unchecked RuntimeException wrapping the
     * URISyntaxException, so getters declare no checked exception.
     */
    private URI buildUri(String uri) {
        URI result = null;
        try {
            result = new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
    
    
    /**
     * A null owner fails here with NullPointerException from toString.
     */
    public void setOwner(URI owner) {
        this.ownerValue = owner.toString();
    }
    
    public URI getOwner() {
        return buildUri(ownerValue);
    }
    
    public URI getUri() {
        return buildUri(uri);
    }
    
    public String getQuery() {
        return query;
    }
    
    public void setQuery(String query) {
        this.query = query;
    }
    
    public URI getIndex() {
        return buildUri(indexValue);
    }
    
    public void setIndex(URI index) {
        this.indexValue = index.toString();
    }
    
    /**
     * Query and index are compared on top of the superclass equality; owner and box URI are not
     * compared in this method.
     */
    public boolean equals(Object obj) {
        boolean areEqual = false;
        
        if ( obj != null && obj instanceof XMSaiBoxMetadata) {
            XMSaiBoxMetadata target = (XMSaiBoxMetadata) obj;
            areEqual = super.equals(obj) && (this.getQuery().equals(target.getQuery())) 
                && (this.getIndex().equals(target.getIndex()));
        }
        
        return areEqual;
    }
    
    /**
     * Adds the query and index hashes to the superclass hash, matching the fields equals compares,
     * so equal objects hash alike.
     */
    public int hashCode() {
        return super.hashCode() +
            this.getQuery().hashCode() + (this.getIndex() != null ? this.getIndex().hashCode() : 0);
    }
}
