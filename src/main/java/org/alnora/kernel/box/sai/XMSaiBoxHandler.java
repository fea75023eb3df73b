/*
 * A box store for search-and-index boxes that saves their metadata, deletes it by box URI and
 * loads it back by URI.
 */
package org.alnora.kernel.box.sai;

import java.net.URI;

import org.alnora.kernel.box.BoxNotFoundException;
import org.alnora.kernel.box.XMBoxStore;

public interface XMSaiBoxHandler extends XMBoxStore{

    public URI save(XMSaiBoxMetadata metadata);
    
    public void delete(URI boxUri) throws BoxNotFoundException;
    
    public XMSaiBoxMetadata getMetadata(URI boxUri) throws BoxNotFoundException;
}
