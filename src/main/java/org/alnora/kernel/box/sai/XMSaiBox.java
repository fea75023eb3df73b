/*
 * A box whose SPARQL XML content is produced on demand. The stored query runs against the stored
 * index through the search-and-index handler, as the given user. The metadata also supplies the
 * box URI.
 */
package org.alnora.kernel.box.sai;

import java.net.URI;

import org.alnora.kernel.box.XMBox;
import org.alnora.kernel.box.access.BoxAccessException;
import org.alnora.kernel.box.access.SparqlXmlAccessor;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMSearchAndIndexHandler;

public class XMSaiBox extends XMBox implements SparqlXmlAccessor{
    private XMSaiBoxMetadata metadata;
    private XMSearchAndIndexHandler saiHandler;
    
    protected XMSaiBox(XMSaiBoxMetadata metadata, XMSearchAndIndexHandler saiHandler) {
        this.metadata = metadata;
        this.saiHandler = saiHandler;
    }
    
    public XMSaiBoxMetadata getMetadata() {
        return this.metadata;
    }

    public URI getUri() {
        return this.metadata.getUri();
    }

    public String getSparqlXmlContent(XMUser user) throws BoxAccessException {
        try {
            // Any exception from the search is wrapped in BoxAccessException, so callers only have
            // to handle that one failure type.
            return this.saiHandler.searchByIndex(metadata.getIndex(), metadata.getQuery(), user);
        } catch (Exception e) {
            throw new BoxAccessException(e);
        }
    }

}
